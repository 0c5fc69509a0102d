/*
 * Producers call offer, or trySend. offer checks the packet against its
 * type's count and byte limits under lock, hands it to the delegate, and charges the counters only
 * when that send succeeds. The consumer must call release once for each packet it takes out, or
 * that type's budget never frees. reset and closeWithError both set closed, after which every
 * offer answers CLOSED; neither one clears warned.
 */
package app.vpn.tunnel;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ChannelKt;
import kotlinx.coroutines.channels.ChannelResult;
import kotlinx.coroutines.channels.ChannelsKt;

/**
 * Bounded TUN control queue with a separate packet and byte budget per
 * [ControlPacketType]. The counters are updated under [lock] because they
 * are read-modify-write sequences that the underlying channel's send is not
 * atomic with. Drops are counted in [VpnGlobalState] and logged once per type.
 */
public final class TunControlQueue {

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

    public final Channel<PacketWrite> delegate;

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
        Pair[] entries = new Pair[3];
        entries[0] = new Pair(ControlPacketType.UDP_REPLY, new ControlBudget(256, 1048576L));
        entries[1] = new Pair(ControlPacketType.TABLE_RST, new ControlBudget(64, 4096L));
        entries[2] = new Pair(ControlPacketType.TCP_CONTROL, new ControlBudget(20000, 2097152L));
        BUDGETS = MapsKt.mapOf(entries);
    }

    public TunControlQueue() {
        super();
        ControlPacketType[] types = ControlPacketType.values();
        ArrayList<ControlBudget> list = new ArrayList<>(types.length);
        for (int index = 0; index < types.length; index++) {
            list.add((ControlBudget) MapsKt.getValue(BUDGETS, types[index]));
        }
        budgetList = list;
        int capacity = 0;
        for (ControlBudget budget : budgetList) {
            capacity += budget.packets;
        }
        // The summed packet limits, 256 + 64 + 20000 = 20320, are passed to Channel when the
        // delegate is created.
        delegate = ChannelKt.Channel(capacity, BufferOverflow.SUSPEND, null);
        lock = new Object();
        queuedCounts = new int[budgetList.size()];
        queuedBytes = new long[budgetList.size()];
        warned = new boolean[budgetList.size()];
    }

    /**
     * Producer-facing write; untyped packets take the
     * [ControlPacketType.TCP_CONTROL] budget.
     */
    @org.jetbrains.annotations.NotNull
    public final java.lang.Object trySend(@org.jetbrains.annotations.Nullable
    java.lang.Object element) {
        // A typed packet is charged to its own type, an untyped one to TCP_CONTROL; offer
        // re-wraps it when the type differs.
        PacketWrite packet = (PacketWrite) element;
        EnqueueResult result = offer(packet, packet.controlKind != null ? packet.controlKind : ControlPacketType.TCP_CONTROL);
        switch (result) {
            case QUEUED:
                return Unit.INSTANCE;
            case FULL:
                return new ChannelResult.Failed();
            case CLOSED:
                return new ChannelResult.Closed(null);
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Release a packet's slot back to the budget.
     */
    public final void release(@org.jetbrains.annotations.NotNull
    app.vpn.tunnel.PacketWrite packet) {
        synchronized (lock) {
            ControlPacketType type = packet.controlKind;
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
            while (delegate.poll() != null) {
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
        return delegate.close(reason);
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
            boolean hasSlot = queuedCounts[ordinal] + 1 <= budget.packets;
            boolean hasBytes = queuedBytes[ordinal] + packet.length <= budget.bytes;
            if (hasSlot && hasBytes) {
                PacketWrite typed;
                // A copy is made only when the type differs, so release later reads the type that
                // was actually charged.
                if (packet.controlKind == type) {
                    typed = packet;
                } else {
                    typed = new PacketWrite(packet.buffer, packet.length, packet.fromPool, packet.channel, type);
                }
                // The budgets sum to the channel capacity, so this send never has to wait.
                Object sent = ChannelsKt.trySendBlocking(delegate, typed);
                // Counters rise only after the delegate takes the packet. A failed result that is
                // not a closed one falls through to the drop path and returns FULL.
                if (!(sent instanceof ChannelResult.Failed)) {
                    queuedCounts[ordinal]++;
                    queuedBytes[ordinal] += (long) packet.length;
                    return EnqueueResult.QUEUED;
                }
                if (sent instanceof ChannelResult.Closed) {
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
