package app.activation;

/** One DER element: its tag, the offset of its header, and the bounds of its value. */
public final class Tlv {
    public final int tag;
    public final int start;
    public final int valueStart;
    public final int end;

    public Tlv(int tag, int start, int valueStart, int end) {
        this.tag = tag;
        this.start = start;
        this.valueStart = valueStart;
        this.end = end;
    }
}
