/*
 * Immutable value for one TCP segment, holding its flags, sequence and acknowledgement numbers,
 * header lengths and payload window. equals compares all seven fields and hashCode mixes the same
 * seven, so equal segments hash alike and can serve as map keys. toString prints every field by
 * name.
 */
package app.vpn.tunnel;

/**
 * Rozebraný TCP segment.
 */
public final class TcpSegment {

    /** příznaky TCP */
    public final int flags;

    /** sekvenční číslo */
    public final long seq;

    /** potvrzovací číslo */
    public final long ack;

    /** délka IP hlavičky */
    public final int ipHdrLen;

    /** délka TCP hlavičky */
    public final int tcpHdrLen;

    /** začátek payloadu */
    public final int payloadOffset;

    /** délka payloadu od {@code payloadOffset} */
    public final int payloadLen;

    public TcpSegment(int flags, long seq, long ack, int ipHdrLen, int tcpHdrLen, int payloadOffset, int payloadLen) {
        this.flags = flags;
        // seq and ack are longs, wide enough for the whole unsigned 32-bit range TCP uses without
        // going negative.
        this.seq = seq;
        this.ack = ack;
        this.ipHdrLen = ipHdrLen;
        this.tcpHdrLen = tcpHdrLen;
        this.payloadOffset = payloadOffset;
        this.payloadLen = payloadLen;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof TcpSegment)) {
            return false;
        }
        TcpSegment other = (TcpSegment) o;
        if (flags != other.flags) {
            return false;
        }
        if (seq != other.seq) {
            return false;
        }
        if (ack != other.ack) {
            return false;
        }
        if (ipHdrLen != other.ipHdrLen) {
            return false;
        }
        if (tcpHdrLen != other.tcpHdrLen) {
            return false;
        }
        if (payloadOffset != other.payloadOffset) {
            return false;
        }
        return payloadLen == other.payloadLen;
    }

    @Override
    public final int hashCode() {
        // Each step adds a field and multiplies by 31, with int overflow wrapping. For example,
        // flags 1 and all other fields 0 gives 31, then 961 and so on, ending at 887503681 (31 to
        // the sixth power).
        int result = Integer.hashCode(flags) * 31;
        result = (Long.hashCode(seq) + result) * 31;
        result = (Long.hashCode(ack) + result) * 31;
        result = (Integer.hashCode(ipHdrLen) + result) * 31;
        result = (Integer.hashCode(tcpHdrLen) + result) * 31;
        result = (Integer.hashCode(payloadOffset) + result) * 31;
        return Integer.hashCode(payloadLen) + result;
    }

    @Override
    public final String toString() {
        return "TcpSegment(flags=" + flags + ", seq=" + seq + ", ack=" + ack + ", ipHdrLen=" + ipHdrLen
                + ", tcpHdrLen=" + tcpHdrLen + ", payloadOffset=" + payloadOffset + ", payloadLen=" + payloadLen + ")";
    }
}
