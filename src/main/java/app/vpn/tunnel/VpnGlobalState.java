/*
 * Process-wide static store of VPN flags, counters and WireGuard status that any thread can reach
 * without an instance. Most counters are atomic wrappers starting at zero, so threads can update
 * them without a lock, and raiseMax keeps a running maximum in an AtomicLong without locking.
 * setState writes the WireGuard status group and snapshot reads it, both inside
 * synchronized(stateLock), so a snapshot never sees a setState that is only half applied. The
 * getters return the shared atomic objects themselves, so callers change the global value, not a
 * copy.
 */
package app.vpn.tunnel;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Sdílený stav a počítadla VPN.
 */
public final class VpnGlobalState {

    /**
     * Plain static long rather than an atomic; it starts at 0 and nothing in this class writes it.
     */
    public static long lastHeartbeatMillis;

    /** verze stavu WireGuardu; zvyšuje se při každé změně pod {@link #stateLock} */
    public static long stateVersion;

    /**
     * vpnRunning, tunFdValid and readerRunning start false; as AtomicBooleans, a
     * compareAndSet(false, true) on them lets only one of several racing callers succeed.
     */
    public static final java.util.concurrent.atomic.AtomicBoolean vpnRunning = new java.util.concurrent.atomic.AtomicBoolean(false);

    public static final java.util.concurrent.atomic.AtomicBoolean tunFdValid = new java.util.concurrent.atomic.AtomicBoolean(false);

    public static final java.util.concurrent.atomic.AtomicBoolean readerRunning = new java.util.concurrent.atomic.AtomicBoolean(false);

    /**
     * readerRestarts and the counters below start at 0 and are changed with atomic operations such
     * as incrementAndGet or addAndGet.
     */
    public static final java.util.concurrent.atomic.AtomicLong readerRestarts = new java.util.concurrent.atomic.AtomicLong(0);

    /** počet čtecích vláken TUN, která neskončila včas */
    public static final java.util.concurrent.atomic.AtomicLong tunReaderTimeouts = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong tunEstablishedAtMs = new java.util.concurrent.atomic.AtomicLong(0);

    /**
     * Starts as UNKNOWN, whose toBooleanOrNull is null, so a caller converting it gets null until
     * another mode is stored.
     */
    public static final java.util.concurrent.atomic.AtomicReference<KillSwitchMode> lockdownMode = new java.util.concurrent.atomic.AtomicReference<>(KillSwitchMode.UNKNOWN);

    /**
     * Starts null, so readers have to handle null before the first value is set.
     */
    public static final java.util.concurrent.atomic.AtomicReference<SessionConfig> lastCheck = new java.util.concurrent.atomic.AtomicReference<>(null);

    public static final java.util.concurrent.atomic.AtomicReference<String> serverAddress = new java.util.concurrent.atomic.AtomicReference<>("");

    public static final java.util.concurrent.atomic.AtomicLong handshakesOk = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong handshakesFailed = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicReference<String> lastRecoveryError = new java.util.concurrent.atomic.AtomicReference<>("");

    public static final java.util.concurrent.atomic.AtomicReference<String> lastRecoveryMessage = new java.util.concurrent.atomic.AtomicReference<>("");

    public static final java.util.concurrent.atomic.AtomicLong activeTcpSessions = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong tcpCreated = new java.util.concurrent.atomic.AtomicLong(0);
    public static final java.util.concurrent.atomic.AtomicLong tcpClosed = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong udpPackets = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong tcpQueueOverflows = new java.util.concurrent.atomic.AtomicLong(0);

    /**
     * An AtomicInteger, so raiseMax, which takes an AtomicLong, cannot update it; a maximum here
     * needs its own compare-and-set loop.
     */
    public static final java.util.concurrent.atomic.AtomicInteger tcpQueueMaxDepth = new java.util.concurrent.atomic.AtomicInteger(0);

    public static final java.util.concurrent.atomic.AtomicLong tcpHighQueue = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong tcpRejectedAtCap = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong udpSent = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong udpForeign = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong tcpSlowConnects = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong wgRxCount = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong tunControlDrops = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong tableRstDropped = new java.util.concurrent.atomic.AtomicLong(0);

    /**
     * The no-argument AtomicLong constructor also starts at 0, the same as the explicit 0 used on
     * the fields above.
     */
    public static final AtomicLong tcpUnanswered = new AtomicLong();

    public static final java.util.concurrent.atomic.AtomicLong tcpControlDropped = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong tunWriteBackpressureMs = new java.util.concurrent.atomic.AtomicLong(0);
    public static final java.util.concurrent.atomic.AtomicLong tcpClientPackets = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong tcpClientBytes = new java.util.concurrent.atomic.AtomicLong(0);
    public static final java.util.concurrent.atomic.AtomicLong tcpFirstByteCount = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong tcpFirstByteMsTotal = new java.util.concurrent.atomic.AtomicLong(0);
    /**
     * Being an AtomicLong, this field can be passed to raiseMax, as can tcpResponseMsMax.
     */
    public static final java.util.concurrent.atomic.AtomicLong tcpFirstByteMsMax = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong tcpResponseCount = new java.util.concurrent.atomic.AtomicLong(0);
    public static final java.util.concurrent.atomic.AtomicLong tcpResponseMsTotal = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong tcpExpiredTotal = new java.util.concurrent.atomic.AtomicLong(0);
    public static final java.util.concurrent.atomic.AtomicLong tcpExpiredNoFirstByte = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong backoffMs = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong ioBusy = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong tcpExpiredLifetime = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong readerPackets = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong tcpFinCount = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong dnsTotalMs = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicInteger tunDataDepth = new java.util.concurrent.atomic.AtomicInteger(0);
    /**
     * tunDataMaxDepth and tunControlMaxDepth are AtomicIntegers as well, so raiseMax does not
     * apply to them either.
     */
    public static final java.util.concurrent.atomic.AtomicInteger tunDataMaxDepth = new java.util.concurrent.atomic.AtomicInteger(0);
    public static final java.util.concurrent.atomic.AtomicInteger tunControlDepth = new java.util.concurrent.atomic.AtomicInteger(0);
    public static final java.util.concurrent.atomic.AtomicInteger tunControlMaxDepth = new java.util.concurrent.atomic.AtomicInteger(0);

    public static final java.util.concurrent.atomic.AtomicLong dnsSamples = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong quicDropped = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong tcpDnsOverTls = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong queueDepth = new java.util.concurrent.atomic.AtomicLong(0);
    public static final java.util.concurrent.atomic.AtomicLong rxDrops = new java.util.concurrent.atomic.AtomicLong(0);
    public static final java.util.concurrent.atomic.AtomicLong recoveryGiveUps = new java.util.concurrent.atomic.AtomicLong(0);

    public static final AtomicLong rstCount = new AtomicLong();
    public static final AtomicLong synAckCount = new AtomicLong();
    public static final AtomicLong udpBytesSent = new AtomicLong();
    public static final AtomicLong udpBytesReceived = new AtomicLong();
    public static final AtomicLong tcpBytesSent = new AtomicLong();
    public static final AtomicLong tcpBytesReceived = new AtomicLong();
    public static final AtomicLong dnsTimeouts = new AtomicLong();
    public static final AtomicLong tunWriteErrors = new AtomicLong();

    /**
     * Returned by getTcpResponseMsMax, so a caller's raiseMax on the returned object updates this
     * shared field.
     */
    public static final java.util.concurrent.atomic.AtomicLong tcpResponseMsMax = new java.util.concurrent.atomic.AtomicLong(0);

    public static final AtomicLong tunReadErrors = new AtomicLong();
    public static final AtomicLong socketErrors = new AtomicLong();
    public static final AtomicLong protectFailures = new AtomicLong();
    public static final AtomicLong handshakeRetries = new AtomicLong();

    /**
     * Starts as LOCAL_ONLY and keeps that text until something stores another label.
     */
    public static final AtomicReference<String> exitModeLabel = new AtomicReference<>("LOCAL_ONLY");

    // stav WireGuardu; čte se a zapisuje pod stateLock
    public static final AtomicReference<String> stateLabel = new AtomicReference<>("vypnuto");
    /**
     * These five fields together with stateLabel form the group that setState writes and snapshot
     * reads. setState zeroes the handshake time and both byte counters on every call.
     */
    public static final AtomicLong lastHandshakeEpochSecValue = new AtomicLong(0L);
    public static final AtomicLong rxBytesValue = new AtomicLong(0L);
    public static final AtomicLong txBytesValue = new AtomicLong(0L);
    public static final AtomicLong startedEpochSecValue = new AtomicLong(0L);
    public static final AtomicLong retryAtEpochSecValue = new AtomicLong(0L);
    /**
     * Monitor used by both setState and snapshot; any other code holding it also blocks them.
     */
    public static final Object stateLock = new Object();

    /**
     * The Pair itself never changes; only the two AtomicLongs inside it, both starting at 0, are
     * updated.
     */
    public static final kotlin.Pair<AtomicLong, AtomicLong> networkEvents = new kotlin.Pair<>(new AtomicLong(), new AtomicLong());

    public static final AtomicLong lastTrafficMs = new AtomicLong();

    public static final AtomicLong tcpConnectsTotal = new AtomicLong();
    public static final AtomicLong tcpConnectMsTotal = new AtomicLong();
    public static final AtomicLong tcpConnectMsMax = new AtomicLong();
    public static final AtomicLong tcpConnectsFailed = new AtomicLong();
    public static final AtomicLong tcpExpiredIdle = new AtomicLong();
    public static final AtomicLong tunWriteBackpressure = new AtomicLong();
    public static final AtomicLong tunDataDrops = new AtomicLong();
    public static final AtomicLong sendBatchCount = new AtomicLong();
    public static final AtomicLong sendBatchMillis = new AtomicLong();
    public static final AtomicLong sendBatchMaxMillis = new AtomicLong();
    public static final AtomicLong udpReplyDropped = new AtomicLong();
    public static final AtomicLong fullVpnSuppressed = new AtomicLong();
    public static final AtomicLong recoveryCounter = new AtomicLong();
    public static final AtomicLong tunReplaced = new AtomicLong();
    public static final AtomicLong udpReceived = new AtomicLong();
    public static final AtomicLong udpErrors = new AtomicLong();
    public static final AtomicLong udpDropped = new AtomicLong();
    public static final AtomicLong udpShutdown = new AtomicLong();

    /**
     * The reader's packet count at the previous heartbeat.
     */
    public static long lastReaderPackets;

    /**
     * Each getter returns the one shared instance, so an incrementAndGet on the result changes the
     * global counter.
     */
    public static AtomicLong getIoBusy() {
        return ioBusy;
    }

    public static AtomicLong getTcpResponseMsMax() {
        return tcpResponseMsMax;
    }

    public static AtomicLong getTcpUnanswered() {
        return tcpUnanswered;
    }

    public static AtomicLong getTcpFirstByteCount() {
        return tcpFirstByteCount;
    }

    public static AtomicLong getTcpFirstByteMsTotal() {
        return tcpFirstByteMsTotal;
    }

    public static AtomicLong getTcpFirstByteMsMax() {
        return tcpFirstByteMsMax;
    }

    public static AtomicLong getTcpResponseCount() {
        return tcpResponseCount;
    }

    public static AtomicLong getTcpResponseMsTotal() {
        return tcpResponseMsTotal;
    }

    public static java.util.concurrent.atomic.AtomicInteger getTunDataDepth() {
        return tunDataDepth;
    }

    public static java.util.concurrent.atomic.AtomicInteger getTunDataMaxDepth() {
        return tunDataMaxDepth;
    }

    public static AtomicLong getTunDataDrops() {
        return tunDataDrops;
    }

    public static AtomicLong getSendBatchCount() {
        return sendBatchCount;
    }

    public static AtomicLong getSendBatchMillis() {
        return sendBatchMillis;
    }

    public static AtomicLong getSendBatchMaxMillis() {
        return sendBatchMaxMillis;
    }

    /**
     * Nastaví stav WireGuardu a vynuluje jeho časy a počítadla. Bit 2 v {@code mask} doplní
     * čas startu (použije se jen ve stavu „běží"), bit 4 vynuluje čas dalšího pokusu
     * (použije se jen ve stavu „čeká na server").
     */
    public static void setState(String state, long retryAtEpochSec, int mask) {
        // Both times are worked out before taking the lock, so the clock read stays outside the
        // synchronized block. With mask 2, the current time in whole seconds is used, as millis
        // divided by 1000 with truncation.
        long startedAt = (mask & 2) != 0 ? System.currentTimeMillis() / 1000L : 0L;
        // With mask 4, the retry time becomes 0 whatever was passed; for example, 500 with mask 0
        // stays 500, and with mask 4 it becomes 0. Mask 6 applies both rules.
        long retryAt = (mask & 4) != 0 ? 0L : retryAtEpochSec;
        synchronized (stateLock) {
            // The version rises on every call, even when the state text is unchanged, so a change
            // in the version shows that some call happened.
            stateVersion = stateVersion + 1;
            stateLabel.set(state);
            lastHandshakeEpochSecValue.set(0L);
            rxBytesValue.set(0L);
            txBytesValue.set(0L);
            // startedAt is kept only when the state equals the running label named in the doc
            // comment; any other state stores 0 even if mask holds 2. Intrinsics.areEqual also
            // accepts a null state.
            startedEpochSecValue.set(kotlin.jvm.internal.Intrinsics.areEqual(state, "b\u011b\u017e\u00ed") ? startedAt : 0L);
            // The retry time survives only for the waiting-for-server label; every other state
            // stores 0.
            retryAtEpochSecValue.set(kotlin.jvm.internal.Intrinsics.areEqual(state, "\u010dek\u00e1 na server") ? retryAt : 0L);
        }
    }

    /**
     * Atomicky zvýší hodnotu pole na {@code value}, pokud je větší než současná.
     */
    public static void raiseMax(AtomicLong field, long value) {
        // For example, a field at 10 with value 15 retries the compare-and-set until it stores 15.
        // If another thread has meanwhile stored 20, the re-read makes 15 > 20 false and the loop
        // stops. A value of 5 leaves the field unchanged.
        long current = field.get();
        while (value > current && !field.compareAndSet(current, value)) {
            current = field.get();
        }
    }

    /**
     * Konzistentní snímek stavu WireGuardu.
     */
    public static WireGuardSnapshot snapshot() {
        WireGuardSnapshot snapshot;
        // Reading under the same lock as setState means the label, times and counters all come
        // from the state after one complete setState.
        synchronized (stateLock) {
            String state = (String) stateLabel.get();
            snapshot = new WireGuardSnapshot(state, lastHandshakeEpochSecValue.get(), startedEpochSecValue.get(), retryAtEpochSecValue.get());
            // The constructor has no byte parameters, so the two counters are copied in
            // afterwards, still under the lock.
            snapshot.txBytes = txBytesValue.get();
            snapshot.rxBytes = rxBytesValue.get();
        }
        return snapshot;
    }
}
