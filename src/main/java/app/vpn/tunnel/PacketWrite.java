package app.vpn.tunnel;

import java.util.Arrays;
import java.util.Objects;

/** A packet queued for writing to the TUN. */
public final class PacketWrite {
    public final byte[] buffer;
    public final boolean fromPool;
    public final int length;
    public final ControlPacketType controlKind;
    public final ChannelType channel;

    public PacketWrite(byte[] buffer, int length, boolean fromPool, ChannelType channel, ControlPacketType controlKind) {
        this.buffer = buffer;
        this.length = length;
        this.fromPool = fromPool;
        this.channel = channel;
        this.controlKind = controlKind;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PacketWrite)) {
            return false;
        }
        PacketWrite packetWrite = (PacketWrite) other;
        // Objects.equals on arrays compares references, so two writes are equal only when they
        // share the same buffer array.
        return Objects.equals(this.buffer, packetWrite.buffer) && this.length == packetWrite.length && this.fromPool == packetWrite.fromPool && this.channel == packetWrite.channel && this.controlKind == packetWrite.controlKind;
    }

    @Override
    public final int hashCode() {
        // The hash covers the whole buffer array, including bytes past length. Its cost grows with
        // the buffer size.
        int hashCode = (this.channel.hashCode() + ((Boolean.hashCode(this.fromPool) + ((Integer.hashCode(this.length) + (Arrays.hashCode(this.buffer) * 31)) * 31)) * 31)) * 31;
        ControlPacketType controlPacketType = this.controlKind;
        // controlKind may be null and hashes as 0. channel must be non-null.
        return hashCode + (controlPacketType == null ? 0 : controlPacketType.hashCode());
    }

    @Override
    public final String toString() {
        return "PacketWrite(buffer=" + Arrays.toString(this.buffer) + ", length=" + this.length + ", fromPool=" + this.fromPool + ", priority=" + this.channel + ", controlKind=" + this.controlKind + ")";
    }

    /** Bits 4, 8 and 16 of {@code defaults} select the default fromPool, channel and controlKind. */
    public PacketWrite(byte[] buffer, int length, boolean fromPool, ChannelType channelType, ControlPacketType controlPacketType, int defaults) {
        // Example: defaults 12 (4|8) gives fromPool false and channel DATA, and keeps
        // controlKind. Other bits are ignored.
        this(buffer, length, (defaults & 4) != 0 ? false : fromPool, (defaults & 8) != 0 ? ChannelType.DATA : channelType, (defaults & 16) != 0 ? null : controlPacketType);
    }
}
