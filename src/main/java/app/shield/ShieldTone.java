/*
 * Four shield colour schemes, each a main packed colour int plus a darker one for the gradients.
 */
package app.shield;

public enum ShieldTone {
    CONNECTED(-13314386, -15490173),
    CONNECTING(-674492, -2913774),
    BLOCKED(-758929, -3721154),
    LOCAL(-6442284, -10191706);

    public final int color;

    public final int darkColor;

    ShieldTone(int color, int darkColor) {
        this.color = color;
        this.darkColor = darkColor;
    }
}
