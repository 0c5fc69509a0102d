package app.activation;

/** Text, fill and stroke colours of a button, as packed ARGB ints. */
public final class ButtonColors {
    public final int textColor;
    public final int fillColor;
    public final int strokeColor;

    public ButtonColors(int textColor, int fillColor, int strokeColor) {
        this.textColor = textColor;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
    }
}
