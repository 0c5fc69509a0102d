/*
 * Producers call offer, or a through the channel interface. offer checks the packet against its
 * type's count and byte limits under lock, hands it to the delegate, and charges the counters only
 * when that send succeeds. The consumer must call release once for each packet it takes out, or
 * that type's budget never frees. reset and closeWithError both set closed, after which every
 * offer answers CLOSED; neither one clears warned.
 */
package app.vpn.tunnel;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Bounded TUN control queue with a separate packet and byte budget per
 * [ControlPacketType]. The counters are updated under [lock] because they
 * are read-modify-write sequences that the underlying channel's send is not
 * atomic with. Drops are counted in [VpnGlobalState] and logged once per type.
 */
public final class TunControlQueue implements i0.q_2 {

    /**
     * Limits per type, whichever is reached first: 256 packets or 1 MiB, 64 packets or 4 KiB, and
     * 20000 packets or 2 MiB.
     */
    public static final java.util.Map<app.vpn.tunnel.ControlPacketType, app.vpn.tunnel.ControlBudget> BUDGETS;

    /**
     * Budgets in ControlPacketType.values() order, so budgetList.get(type.ordinal()) finds a
     * type's budget; the three arrays below use the same index.
     */
    public final java.util.ArrayList<app.vpn.tunnel.ControlBudget> budgetList;

    public final i0.e_2 delegate;

    /**
     * Guards closed and all three counter arrays.
     */
    public final java.lang.Object lock;

    public final int[] queuedCounts;

    public final long[] queuedBytes;

    /**
     * Set on a type's first drop, so its warning is logged at most once for each queue instance.
     */
    public final boolean[] warned;

    public boolean closed;

    static {
        n.c_2[] entries = new n.c_2[3];
        entries[0] = new n.c_2(ControlPacketType.UDP_REPLY, new ControlBudget(256, 1048576L));
        entries[1] = new n.c_2(ControlPacketType.TABLE_RST, new ControlBudget(64, 4096L));
        entries[2] = new n.c_2(ControlPacketType.TCP_CONTROL, new ControlBudget(20000, 2097152L));
        BUDGETS = o.s_2.T(entries);
    }

    public TunControlQueue() {
        super();
        ControlPacketType[] types = ControlPacketType.values();
        ArrayList<ControlBudget> list = new ArrayList<>(types.length);
        for (int index = 0; index < types.length; index++) {
            list.add((ControlBudget) o.s_2.S(BUDGETS, types[index]));
        }
        budgetList = list;
        int capacity = 0;
        for (ControlBudget budget : budgetList) {
            capacity += budget.maxPackets;
        }
        // The summed packet limits, 256 + 64 + 20000 = 20320, are passed to g0.x_2.a when the
        // delegate is created.
        delegate = g0.x_2.a(capacity);
        lock = new Object();
        queuedCounts = new int[budgetList.size()];
        queuedBytes = new long[budgetList.size()];
        warned = new boolean[budgetList.size()];
    }

    /**
     * Producer-facing write; untyped packets take the
     * [ControlPacketType.TCP_CONTROL] budget.
     */
    @java.lang.Override
    @org.jetbrains.annotations.NotNull
    public final java.lang.Object a(@org.jetbrains.annotations.Nullable
    java.lang.Object x) {
        // Every packet written here is charged to TCP_CONTROL whatever its own type; offer
        // re-wraps it when the type differs.
        EnqueueResult result = offer((PacketWrite) x, ControlPacketType.TCP_CONTROL);
        switch (result) {
            case QUEUED:
                return n.i_2.a;
            case FULL:
                return i0.l_2.b;
            case CLOSED:
                return new i0.j_2(null);
            default:
                throw new n.b_2();
        }
    }

    /**
     * Release a packet's slot back to the budget.
     */
    public final void release(@org.jetbrains.annotations.NotNull
    app.vpn.tunnel.PacketWrite packet) {
        synchronized (lock) {
            ControlPacketType type = packet.type;
            if (type != null) {
                int ordinal = type.ordinal();
                // Must be called once for each queued packet, with the same length. A packet whose
                // type is null cannot have come from offer, which always stores a typed packet, so
                // it leaves the counters alone.
                queuedCounts[ordinal]--;
                queuedBytes[ordinal] -= (long) packet.length;
            }
        }
    }

    public final void reset() {
        synchronized (lock) {
            closed = true;
            // Drain everything still queued
            while (!(delegate.t() instanceof i0.k_2)) {
            }
            // Counters are zeroed after draining and under the same lock, so no concurrent offer
            // can charge a slot in between; closed stays true afterwards.
            Arrays.fill(queuedCounts, 0, queuedCounts.length, 0);
            Arrays.fill(queuedBytes, 0, queuedBytes.length, 0L);
        }
    }

    /**
     * Mark the queue closed under [lock] and close the channel with [reason].
     */
    public final boolean closeWithError(@org.jetbrains.annotations.Nullable
    java.lang.Throwable reason) {
        synchronized (lock) {
            closed = true;
        }
        // The channel close runs outside lock, but closed is already set, so any later offer stops
        // before reaching the delegate.
        return delegate.e(reason);
    }

    @org.jetbrains.annotations.NotNull
    public final app.vpn.tunnel.EnqueueResult offer(@org.jetbrains.annotations.NotNull
    app.vpn.tunnel.PacketWrite packet, @org.jetbrains.annotations.NotNull
    app.vpn.tunnel.ControlPacketType type) {
        synchronized (lock) {
            if (closed) {
                return EnqueueResult.CLOSED;
            }
            int ordinal = type.ordinal();
            ControlBudget budget = budgetList.get(ordinal);
            // Example: with 255 packets holding 1048000 bytes in the UDP_REPLY budget, a 1500-byte
            // packet passes the count check (256 <= 256) but fails the byte check (1049500 >
            // 1048576), and it is dropped as FULL.
            boolean hasSlot = queuedCounts[ordinal] + 1 <= budget.maxPackets;
            boolean hasBytes = queuedBytes[ordinal] + packet.length <= budget.maxBytes;
            if (hasSlot && hasBytes) {
                PacketWrite typed;
                // A copy is made only when the type differs, so release later reads the type that
                // was actually charged.
                if (packet.type == type) {
                    typed = packet;
                } else {
                    typed = new PacketWrite(packet.buffer, packet.length, packet.flag, packet.priority, type);
                }
                Object sent = delegate.a(typed);
                // Counters rise only after the delegate takes the packet. A result of type i0.k_2
                // that is not i0.j_2 falls through to the drop path and returns FULL.
                if (!(sent instanceof i0.k_2)) {
                    queuedCounts[ordinal]++;
                    queuedBytes[ordinal] += (long) packet.length;
                    return EnqueueResult.QUEUED;
                }
                if (sent instanceof i0.j_2) {
                    return EnqueueResult.CLOSED;
                }
            }
            // Ordinals 0 to 2 each bump their own counter in VpnGlobalState; any other ordinal is
            // counted nowhere but is still logged and returned as FULL.
            switch (type.ordinal()) {
                case 0:
                    VpnGlobalState.udpReplyDropped.incrementAndGet();
                    break;
                case 1:
                    VpnGlobalState.tableRstDropped.incrementAndGet();
                    break;
                case 2:
                    VpnGlobalState.tcpControlDropped.incrementAndGet();
                    break;
                default:
                    break;
            }
            if (!warned[ordinal]) {
                warned[ordinal] = true;
                Log.w("TunControlQueue",
                        "TUN control queue: " + type + " budget full \u2014 packet dropped (logged once)");
            }
            return EnqueueResult.FULL;
        }
    }
}
