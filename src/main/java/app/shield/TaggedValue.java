package app.shield;

/**
 * Kind 1 holds a String printed as <value>. Kind 0 holds a RefreshAction and prints the default
 * way.
 */
public final class TaggedValue {
    public final int kind;
    public final Object value;

    public TaggedValue(String value) {
        this.kind = 1;
        this.value = value;
    }

    public TaggedValue(RefreshAction value) {
        this.kind = 0;
        this.value = value;
    }

    @Override
    public final String toString() {
        switch (this.kind) {
            case 1:
                return "<" + this.value + ">";
            default:
                return super.toString();
        }
    }
}
