/*
 * Builds and reads raw IPv4 packets carrying TCP. buildReset and buildTcpSegment allocate a fresh
 * 40-byte segment with no payload from dotted address strings. writeTcpSegment fills a caller's
 * buffer from integer addresses plus a payload slice. Both fill the IPv4 header, checksum it with
 * checksum, then fill the TCP header and compute its checksum over a pseudo-header folded by
 * foldChecksum. parseIpv4 works the other way, pulling protocol, addresses, ports and TCP flags
 * from a received buffer with bounds checks against length.
 */
package app.vpn.tunnel;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Arrays;

public final class PacketBuilder {
    public static final PacketBuilder INSTANCE = new PacketBuilder();

    public static byte[] buildReset(String srcIp, String dstIp, int srcPort, int dstPort, long seq, long ack, boolean withAck) {
        Intrinsics.checkNotNullParameter(srcIp, "srcIp");
        Intrinsics.checkNotNullParameter(dstIp, "dstIp");
        // Flags 20 are RST plus ACK and 4 is RST alone, so the ack field is meaningful to the peer
        // only when withAck is true.
        return buildTcpSegment(srcIp, dstIp, srcPort, dstPort, seq, ack, withAck ? 20 : 4);
    }

    /**
     * buf must hold at least 40 + payLen bytes. Returns the total IPv4 length 40 + payLen, for
     * example 52 for a 12-byte payload.
     */
    public static int writeTcpSegment(byte[] buf, int srcIp, int dstIp, int srcPort, int dstPort,
                                      long seq, long ack,
                                      byte[] payload, int payOff, int payLen) {
        Intrinsics.checkNotNullParameter(payload, "payload");
        int tcpLen = 20 + payLen;
        int totalLen = 20 + tcpLen;
        // 0x45 means IPv4 with a 20-byte header. Byte 6 sets the don't-fragment bit, byte 8 a TTL
        // of 64, and byte 9 the TCP protocol number 6.
        buf[0] = 69;
        buf[1] = 0;
        buf[2] = (byte) (totalLen >> 8);
        buf[3] = (byte) totalLen;
        buf[4] = 0;
        buf[5] = 0;
        buf[6] = 64;
        buf[7] = 0;
        buf[8] = 64;
        buf[9] = 6;
        buf[10] = 0;
        buf[11] = 0;
        writeInt(buf, 12, srcIp);
        writeInt(buf, 16, dstIp);
        // The header checksum is computed while bytes 10 and 11 are still zero, as the IPv4
        // checksum requires.
        int checksum = checksum(buf);
        buf[10] = (byte) (checksum >> 8);
        buf[11] = (byte) checksum;
        buf[20] = (byte) (srcPort >> 8);
        buf[21] = (byte) srcPort;
        buf[22] = (byte) (dstPort >> 8);
        buf[23] = (byte) dstPort;
        // Masking to 32 bits lets seq and ack be passed as longs holding unsigned values.
        long seqBits = seq & 4294967295L;
        buf[24] = (byte) (seqBits >> 24);
        buf[25] = (byte) (seqBits >> 16);
        buf[26] = (byte) (seqBits >> 8);
        buf[27] = (byte) seqBits;
        long ackBits = ack & 4294967295L;
        buf[28] = (byte) (ackBits >> 24);
        buf[29] = (byte) (ackBits >> 16);
        buf[30] = (byte) (ackBits >> 8);
        buf[31] = (byte) ackBits;
        // Data offset of 5 words with no options, flags PSH plus ACK, and a window of 0xFFFF.
        buf[32] = 80;
        buf[33] = 24;
        buf[34] = -1;
        buf[35] = -1;
        // The checksum bytes must be zero while the sum below is taken; the urgent pointer stays
        // zero.
        buf[36] = 0;
        buf[37] = 0;
        buf[38] = 0;
        buf[39] = 0;
        ArraysKt.copyInto(payload, buf, 40, payOff, payOff + payLen);
        // Pseudo-header sum: both 16-bit halves of each address, protocol 6, and the TCP length.
        long sum = (dstIp & 65535) + ((dstIp >>> 16) & 65535) + (srcIp & 65535) + ((srcIp >>> 16) & 65535) + 6 + tcpLen;
        int i = 20;
        // Sums 16-bit words from byte 20. With payLen 2 the loop covers bytes 20 to 41 and stops
        // at i = 42. With payLen 3 it also stops at 42, and odd byte 42 is added below.
        while (i < 39 + payLen) {
            sum += ((buf[i] & 255) << 8) | (buf[i + 1] & 255);
            i += 2;
        }
        // An odd trailing byte is padded with zero.
        if (i < totalLen) {
            sum += (long) (buf[i] & 255) << 8;
        }
        int tcpChecksum = foldChecksum(sum);
        buf[36] = (byte) (tcpChecksum >> 8);
        buf[37] = (byte) tcpChecksum;
        return totalLen;
    }

    // Checksum over the 20-byte IPv4 header.
    public static int checksum(byte[] buf) {
        long sum = 0;
        int i = 0;
        // The stepped range ends at 18, so pairs starting at 0, 2, ..., 18 cover bytes 0 to 19
        // exactly.
        IntProgression range = new IntRange(0, 19);
        Intrinsics.checkNotNullParameter(2, "step");
        IntProgression stepped = IntProgression.Companion.fromClosedRange(0, range.getLast(), 2);
        int last = stepped.getLast();
        if (last >= 0) {
            while (true) {
                sum += ((buf[i] & 255) << 8) | (buf[i + 1] & 255);
                if (i == last) {
                    break;
                }
                i += 2;
            }
        }
        return foldChecksum(sum);
    }

    // Folds the carries into 16 bits and returns the one's complement.
    public static int foldChecksum(long sum) {
        // Example: 0x12345 folds to 0x2345 + 1 = 0x2346, whose complement is 0xDCB9.
        while (true) {
            long carry = sum >> 16;
            if (carry == 0) {
                return (int) ((~sum) & 65535);
            }
            sum = (sum & 65535) + carry;
        }
    }

    public static byte[] buildTcpSegment(String srcIp, String dstIp,
                                         int srcPort, int dstPort, long seq, long ack, int flags) {
        // The payload is always empty, so every segment built here is 40 bytes long.
        byte[] payload = new byte[0];
        int tcpLen = 20 + payload.length;
        int totalLen = 20 + tcpLen;
        byte[] buf = new byte[totalLen];

        buf[0] = 69;
        buf[1] = 0;
        buf[2] = (byte) (totalLen >> 8);
        buf[3] = (byte) totalLen;
        buf[4] = 0;
        buf[5] = 0;
        buf[6] = 64;
        buf[7] = 0;
        buf[8] = 64;
        buf[9] = 6;
        buf[10] = 0;
        buf[11] = 0;
        // Addresses come from dotted strings here, one byte per part.
        writeAddress(12, srcIp, buf);
        writeAddress(16, dstIp, buf);
        int checksum = checksum(buf);
        buf[10] = (byte) (checksum >> 8);
        buf[11] = (byte) checksum;
        buf[20] = (byte) (srcPort >> 8);
        buf[21] = (byte) srcPort;
        buf[22] = (byte) (dstPort >> 8);
        buf[23] = (byte) dstPort;
        long seqBits = seq & 4294967295L;
        buf[24] = (byte) (seqBits >> 24);
        buf[25] = (byte) (seqBits >> 16);
        buf[26] = (byte) (seqBits >> 8);
        buf[27] = (byte) seqBits;
        long ackBits = ack & 4294967295L;
        buf[28] = (byte) (ackBits >> 24);
        buf[29] = (byte) (ackBits >> 16);
        buf[30] = (byte) (ackBits >> 8);
        buf[31] = (byte) ackBits;
        buf[32] = 80;
        buf[33] = (byte) flags;
        buf[34] = -1;
        buf[35] = -1;
        ArraysKt.copyInto(payload, buf, 40, 0, payload.length);
        long srcSum = addressSum(srcIp);
        // Same pseudo-header sum as writeTcpSegment, taken from the dotted strings through
        // addressSum.
        long sum = addressSum(dstIp) + srcSum + 6 + tcpLen;
        int i = 20;
        // With tcpLen 20 the loop sums bytes 20 to 39 and ends at i = 40, which equals totalLen,
        // so the odd-byte branch below adds nothing.
        while (i < (tcpLen + 20) - 1) {
            sum += ((buf[i] & 255) << 8) | (buf[i + 1] & 255);
            i += 2;
        }
        if (i < totalLen) {
            sum += (long) (buf[i] & 255) << 8;
        }
        int tcpChecksum = foldChecksum(sum);
        buf[36] = (byte) (tcpChecksum >> 8);
        buf[37] = (byte) tcpChecksum;
        return buf;
    }

    // Sum of the two 16-bit halves of a dotted IPv4 address.
    public static long addressSum(String ip) {
        // Fewer than four parts make get(3) throw IndexOutOfBoundsException, and a non-numeric
        // part makes parseInt throw NumberFormatException.
        Iterable parts = StringsKt.split(ip, new String[]{"."}, false, 0);
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(parts, 10));
        for (Object part : parts) {
            arrayList.add(Integer.valueOf(Integer.parseInt((String) part) & 255));
        }
        return (((Number) arrayList.get(1)).intValue() | (((Number) arrayList.get(0)).intValue() << 8)) + (((Number) arrayList.get(3)).intValue() | (((Number) arrayList.get(2)).intValue() << 8));
    }

    public static void writeInt(byte[] buf, int off, int v) {
        // Big-endian order, so 0x0A000001 is written as 10, 0, 0, 1.
        buf[off] = (byte) (v >>> 24);
        buf[off + 1] = (byte) (v >>> 16);
        buf[off + 2] = (byte) (v >>> 8);
        buf[off + 3] = (byte) v;
    }

    public static void writeAddress(int off, String ip, byte[] buf) {
        // Writes one byte per dotted part from off onward; each part keeps only its low 8 bits, so
        // "256" is written as 0.
        Iterable parts = StringsKt.split(ip, new String[]{"."}, false, 0);
        int index = 0;
        for (Object obj : parts) {
            int index2 = index + 1;
            // Guards the part counter against int overflow.
            if (index < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            buf[index + off] = (byte) (Integer.parseInt((String) obj) & 255);
            index = index2;
        }
    }

    public static String readAddress(byte[] buf, int off) {
        // Each byte is masked to 0..255, so a stored -1 prints as 255.
        String format = String.format("%d.%d.%d.%d", Arrays.copyOf(new Object[]{Integer.valueOf(
                buf[off] & 255), Integer.valueOf(buf[off + 1] & 255), Integer.valueOf(
                buf[off + 2] & 255), Integer.valueOf(buf[off + 3] & 255)}, 4));
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        return format;
    }

    public static ParsedPacket parseIpv4(byte[] buf, int length) {
        Intrinsics.checkNotNullParameter(buf, "buf");
        // Under 20 bytes there is no full IPv4 header, so null is returned.
        if (length < 20) {
            return null;
        }
        int tcpFlags = 0;
        byte first = buf[0];
        // A version nibble other than 4 yields a placeholder result carrying only the raw length.
        if ((first & 255) >> 4 != 4) {
            return new ParsedPacket(true, 0, "", "", 0, 0, 0, length, 64);
        }
        // Header length is the low nibble in 32-bit words, so 0x45 gives 20.
        int headerLen = (first & 15) * 4;
        // The declared total length is capped at the bytes actually received.
        int totalLen = Math.min(((buf[2] & 255) << 8) | (buf[3] & 255), length);
        int protocol = buf[9] & 255;
        String srcIp = readAddress(buf, 12);
        String dstIp = readAddress(buf, 16);
        int srcPort;
        int dstPort;
        // Ports are read only for TCP (6) and UDP (17), and only when the four port bytes lie
        // within length; otherwise they stay 0.
        if ((protocol != 6 && protocol != 17) || length < headerLen + 4) {
            srcPort = 0;
            dstPort = 0;
            tcpFlags = 0;
        } else {
            srcPort = ((buf[headerLen] & 255) << 8) | (buf[headerLen + 1] & 255);
            dstPort = ((buf[headerLen + 2] & 255) << 8) | (buf[headerLen + 3] & 255);
            // Flags sit at offset 13 of the TCP header and are read only when that byte is
            // present.
            if (protocol == 6 && length >= headerLen + 14) {
                tcpFlags = buf[headerLen + 13] & 255;
            }
        }
        return new ParsedPacket(false, protocol, srcIp, dstIp, srcPort, dstPort, tcpFlags, totalLen, 1);
    }
}
