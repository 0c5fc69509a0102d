/*
 * Immutable record of one parsed packet's header fields, with value equality over all eight fields
 * so that equal headers compare and hash alike.
 */
package app.vpn.tunnel;

public final class ParsedPacket {

    public final boolean isIpv6;

    public final int protocol;

    @org.jetbrains.annotations.NotNull
    public final java.lang.String srcIp;

    @org.jetbrains.annotations.NotNull
    public final java.lang.String dstIp;

    public final int srcPort;

    public final int dstPort;

    public final int tcpFlags;

    public final int totalLength;

    /**
     * Bit 0x1 of [defaults] makes isIpv6 false, bit 0x40 makes tcpFlags 0.
     */
    public ParsedPacket(boolean isIpv6, int protocol, @org.jetbrains.annotations.NotNull
    java.lang.String srcIp, @org.jetbrains.annotations.NotNull
    java.lang.String dstIp, int srcPort, int dstPort, int tcpFlags, int totalLength, int defaults) {
        super();
        // Only bits 0x1 and 0x40 of defaults are read. With defaults = 0x41 the stored isIpv6 is
        // false and tcpFlags is 0 whatever was passed; with 0, both values pass through unchanged.
        this.isIpv6 = (defaults & 1) != 0 ? false : isIpv6;
        this.protocol = protocol;
        this.srcIp = srcIp;
        this.dstIp = dstIp;
        this.srcPort = srcPort;
        this.dstPort = dstPort;
        this.tcpFlags = (defaults & 0x40) != 0 ? 0 : tcpFlags;
        this.totalLength = totalLength;
    }

    @java.lang.Override
    public final boolean equals(@org.jetbrains.annotations.Nullable
    java.lang.Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ParsedPacket)) {
            return false;
        }
        // Every field takes part, tcpFlags and totalLength included, so two packets of the same
        // addresses and ports are unequal whenever their flags or lengths differ.
        ParsedPacket packet = (ParsedPacket) other;
        if (isIpv6 != packet.isIpv6) {
            return false;
        }
        if (protocol != packet.protocol) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(srcIp, packet.srcIp)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(dstIp, packet.dstIp)) {
            return false;
        }
        if (srcPort != packet.srcPort) {
            return false;
        }
        if (dstPort != packet.dstPort) {
            return false;
        }
        if (tcpFlags != packet.tcpFlags) {
            return false;
        }
        return totalLength == packet.totalLength;
    }

    @java.lang.Override
    public final int hashCode() {
        // Folds the same eight fields that equals compares into a multiply-by-31 chain; srcIp and
        // dstIp are dereferenced directly, so a null in either throws NullPointerException here.
        int result = Boolean.hashCode(isIpv6) * 31;
        result = (Integer.hashCode(protocol) + result) * 31;
        result = (srcIp.hashCode() + result) * 31;
        result = (dstIp.hashCode() + result) * 31;
        result = (Integer.hashCode(srcPort) + result) * 31;
        result = (Integer.hashCode(dstPort) + result) * 31;
        result = (Integer.hashCode(tcpFlags) + result) * 31;
        return Integer.hashCode(totalLength) + result;
    }

    @java.lang.Override
    @org.jetbrains.annotations.NotNull
    public final java.lang.String toString() {
        // Lists every field by name, for logs.
        return "ParsedPacket(isIpv6=" + isIpv6 + ", protocol=" + protocol + ", srcIp=" + srcIp + ", dstIp=" + dstIp
                + ", srcPort=" + srcPort + ", dstPort=" + dstPort + ", tcpFlags=" + tcpFlags + ", totalLength="
                + totalLength + ")";
    }
}
