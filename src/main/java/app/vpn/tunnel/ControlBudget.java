/*
 * Immutable pair of a packet count and a byte count, compared by value: equals and hashCode both
 * use the two fields.
 */
package app.vpn.tunnel;

public final class ControlBudget {
    public final long bytes;

    public final int packets;

    public ControlBudget(int packets, long bytes) {
        this.packets = packets;
        this.bytes = bytes;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ControlBudget)) {
            return false;
        }
        ControlBudget controlBudget = (ControlBudget) other;
        return this.packets == controlBudget.packets && this.bytes == controlBudget.bytes;
    }

    @Override
    public final int hashCode() {
        // Combines the fields as 31 times the packets hash plus the bytes hash, so packets 2 and
        // bytes 5 give 67.
        int hash = Integer.hashCode(this.packets);
        return (hash * 31) + Long.hashCode(this.bytes);
    }

    @Override
    public final String toString() {
        return "ControlBudget(packets=" + this.packets + ", bytes=" + this.bytes + ")";
    }
}
