package mode;

/**
 * Two values handed on together, read back as first and second; each reader casts them to what
 * was put in.
 */
public class ValuePair {
    public final Object first;
    public final Object second;

    public ValuePair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
