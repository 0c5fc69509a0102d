package app.vpn.tunnel;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Sdílený stav a počítadla VPN.
 */
public final class VpnGlobalState {

    public static long lastBootMillis;

    /** verze stavu WireGuardu; zvyšuje se při každé změně pod {@link #stateLock} */
    public static long stateVersion;

    public static final java.util.concurrent.atomic.AtomicBoolean vpnRunning = new java.util.concurrent.atomic.AtomicBoolean(false);

    public static final java.util.concurrent.atomic.AtomicBoolean vpnStarting = new java.util.concurrent.atomic.AtomicBoolean(false);

    public static final java.util.concurrent.atomic.AtomicBoolean killSwitchArmed = new java.util.concurrent.atomic.AtomicBoolean(false);

    public static final java.util.concurrent.atomic.AtomicLong bytesSent = new java.util.concurrent.atomic.AtomicLong(0);

    /** počet čtecích vláken TUN, která neskončila včas */
    public static final java.util.concurrent.atomic.AtomicLong tunReaderTimeouts = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong packetsDropped = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicReference<KillSwitchMode> vpnMode = new java.util.concurrent.atomic.AtomicReference<>(KillSwitchMode.UNKNOWN);

    public static final java.util.concurrent.atomic.AtomicReference<SessionConfig> lastCheck = new java.util.concurrent.atomic.AtomicReference<>(null);

    public static final java.util.concurrent.atomic.AtomicReference<String> serverAddress = new java.util.concurrent.atomic.AtomicReference<>("");

    public static final java.util.concurrent.atomic.AtomicLong handshakesOk = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong handshakesFailed = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicReference<String> dnsServer = new java.util.concurrent.atomic.AtomicReference<>("");

    public static final java.util.concurrent.atomic.AtomicReference<String> tunnelName = new java.util.concurrent.atomic.AtomicReference<>("");

    public static final java.util.concurrent.atomic.AtomicLong tcpConnectCount = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong txBytesTotal = new java.util.concurrent.atomic.AtomicLong(0);
    public static final java.util.concurrent.atomic.AtomicLong rxBytesTotal = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong udpPackets = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong tcpSegments = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicInteger activeConnections = new java.util.concurrent.atomic.AtomicInteger(0);

    public static final java.util.concurrent.atomic.AtomicLong retransmits = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong dnsQueries = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong dnsFailures = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong tcpSynCount = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong wgTxCount = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong wgRxCount = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong tunOpens = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong connectTimeMs = new java.util.concurrent.atomic.AtomicLong(0);

    public static final AtomicLong packetCount = new AtomicLong();

    public static final java.util.concurrent.atomic.AtomicLong lastRttMs = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong minRtt = new java.util.concurrent.atomic.AtomicLong(0);
    public static final java.util.concurrent.atomic.AtomicLong maxRtt = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong lastPingMs = new java.util.concurrent.atomic.AtomicLong(0);
    public static final java.util.concurrent.atomic.AtomicLong pingCount = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong keepaliveCount = new java.util.concurrent.atomic.AtomicLong(0);
    public static final java.util.concurrent.atomic.AtomicLong keepaliveMisses = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong idleMs = new java.util.concurrent.atomic.AtomicLong(0);
    public static final java.util.concurrent.atomic.AtomicLong lastActivityMs = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong tcpExpiredTotal = new java.util.concurrent.atomic.AtomicLong(0);
    public static final java.util.concurrent.atomic.AtomicLong rxPackets = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong backoffMs = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong txPacketsTotal = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong maxBackoffMs = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong sessionId = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong tcpFinCount = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong ackCount = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicInteger socketOpens = new java.util.concurrent.atomic.AtomicInteger(0);
    public static final java.util.concurrent.atomic.AtomicInteger socketCloses = new java.util.concurrent.atomic.AtomicInteger(0);
    public static final java.util.concurrent.atomic.AtomicInteger ipHdrErrors = new java.util.concurrent.atomic.AtomicInteger(0);
    public static final java.util.concurrent.atomic.AtomicInteger tcpHdrErrors = new java.util.concurrent.atomic.AtomicInteger(0);

    public static final java.util.concurrent.atomic.AtomicLong seqErrors = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong closeCount = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong poolSize = new java.util.concurrent.atomic.AtomicLong(0);

    public static final java.util.concurrent.atomic.AtomicLong queueDepth = new java.util.concurrent.atomic.AtomicLong(0);
    public static final java.util.concurrent.atomic.AtomicLong rxDrops = new java.util.concurrent.atomic.AtomicLong(0);
    public static final java.util.concurrent.atomic.AtomicLong txDrops = new java.util.concurrent.atomic.AtomicLong(0);

    public static final AtomicLong rstCount = new AtomicLong();
    public static final AtomicLong synAckCount = new AtomicLong();
    public static final AtomicLong udpBytesSent = new AtomicLong();
    public static final AtomicLong udpBytesReceived = new AtomicLong();
    public static final AtomicLong tcpBytesSent = new AtomicLong();
    public static final AtomicLong tcpBytesReceived = new AtomicLong();
    public static final AtomicLong dnsTimeouts = new AtomicLong();
    public static final AtomicLong tunWriteErrors = new AtomicLong();

    public static final java.util.concurrent.atomic.AtomicLong rxBytesOther = new java.util.concurrent.atomic.AtomicLong(0);

    public static final AtomicLong tunReadErrors = new AtomicLong();
    public static final AtomicLong socketErrors = new AtomicLong();
    public static final AtomicLong protectFailures = new AtomicLong();
    public static final AtomicLong handshakeRetries = new AtomicLong();

    public static final AtomicReference<String> killSwitchLabel = new AtomicReference<>("LOCAL_ONLY");

    // stav WireGuardu; čte se a zapisuje pod stateLock
    public static final AtomicReference<String> stateLabel = new AtomicReference<>("vypnuto");
    /**
     * Each field is atomic on its own, but a consistent set needs stateLock; reading them one by
     * one outside the lock can mix two states.
     */
    public static final AtomicLong lastHandshakeEpochSecValue = new AtomicLong(0L);
    public static final AtomicLong attemptCountValue = new AtomicLong(0L);
    public static final AtomicLong failureCountValue = new AtomicLong(0L);
    public static final AtomicLong startedEpochSecValue = new AtomicLong(0L);
    public static final AtomicLong retryAtEpochSecValue = new AtomicLong(0L);
    public static final Object stateLock = new Object();

    public static final kotlin.Pair<AtomicLong, AtomicLong> workerPool = new kotlin.Pair<>(new AtomicLong(), new AtomicLong());

    public static final AtomicLong lastTrafficMs = new AtomicLong();

    public static final AtomicLong tcpConnectsTotal = new AtomicLong();
    public static final AtomicLong tcpConnectMsTotal = new AtomicLong();
    public static final AtomicLong tcpConnectMsMax = new AtomicLong();
    public static final AtomicLong tcpConnectsFailed = new AtomicLong();
    public static final AtomicLong tcpExpiredIdle = new AtomicLong();
    public static final AtomicLong tunWriteBackpressure = new AtomicLong();
    public static final AtomicLong rttSamples = new AtomicLong();
    public static final AtomicLong sendBatchCount = new AtomicLong();
    public static final AtomicLong sendBatchMillis = new AtomicLong();
    public static final AtomicLong sendBatchMaxMillis = new AtomicLong();
    public static final AtomicLong udpReplyDropped = new AtomicLong();
    public static final AtomicLong fullVpnSuppressed = new AtomicLong();
    public static final AtomicLong recoveryCounter = new AtomicLong();
    public static final AtomicLong tunReplaced = new AtomicLong();
    public static final AtomicLong sessionOpened = new AtomicLong();
    public static final AtomicLong sessionClosed = new AtomicLong();
    public static final AtomicLong pipeWrites = new AtomicLong();
    public static final AtomicLong pipeReads = new AtomicLong();

    /**
     * The reader's packet count at the previous heartbeat.
     */
    public static long startedAtMillis;

    public static AtomicLong getTxBytesTotal() {
        return txPacketsTotal;
    }

    public static AtomicLong getRxBytesTotal() {
        return rxBytesOther;
    }

    public static AtomicLong getPacketCount() {
        return packetCount;
    }

    public static AtomicLong getTunInBytes() {
        return pingCount;
    }

    public static AtomicLong getTunOutBytes() {
        return keepaliveCount;
    }

    public static AtomicLong getTcpPending() {
        return keepaliveMisses;
    }

    public static AtomicLong getKeepaliveCount() {
        return idleMs;
    }

    public static AtomicLong getKeepaliveMisses() {
        return lastActivityMs;
    }

    public static java.util.concurrent.atomic.AtomicInteger getQueuedPackets() {
        return socketOpens;
    }

    public static java.util.concurrent.atomic.AtomicInteger getQueuedPacketsPeak() {
        return socketCloses;
    }

    public static AtomicLong getDroppedPackets() {
        return rttSamples;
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
        // Times are taken before the lock to keep the critical section short; mask 2 gives the
        // current time in whole seconds, e.g. 5500 ms becomes 5.
        long startedAt = (mask & 2) != 0 ? System.currentTimeMillis() / 1000L : 0L;
        // Mask 4 forces retryAt to 0 whatever retryAtEpochSec was; mask 6 sets the start time and
        // clears the retry time.
        long retryAt = (mask & 4) != 0 ? 0L : retryAtEpochSec;
        synchronized (stateLock) {
            // Every call counts as a change, even when the state string is unchanged; handshake
            // time and both counters are reset each time.
            stateVersion = stateVersion + 1;
            stateLabel.set(state);
            lastHandshakeEpochSecValue.set(0L);
            attemptCountValue.set(0L);
            failureCountValue.set(0L);
            // The start time is kept only for one of the two compared state strings and the retry
            // time only for the other; any other state stores 0 for both.
            startedEpochSecValue.set(kotlin.jvm.internal.Intrinsics.areEqual(state, "b\u011b\u017e\u00ed") ? startedAt : 0L);
            retryAtEpochSecValue.set(kotlin.jvm.internal.Intrinsics.areEqual(state, "\u010dek\u00e1 na server") ? retryAt : 0L);
        }
    }

    /**
     * Atomicky zvýší hodnotu pole na {@code value}, pokud je větší než současná.
     */
    public static void raiseMax(AtomicLong field, long value) {
        // Retries the compare-and-set while other threads change the field and stops once the
        // stored value is at least value: stored 40 with value 55 gives 55, stored 60 stays 60.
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
        // Read under stateLock, so a snapshot never mixes fields from before and after a setState
        // call.
        synchronized (stateLock) {
            String state = (String) stateLabel.get();
            snapshot = new WireGuardSnapshot(state, lastHandshakeEpochSecValue.get(), startedEpochSecValue.get(), retryAtEpochSecValue.get());
            // Counters are set after construction because the constructor has no parameters for
            // them.
            snapshot.failureCount = failureCountValue.get();
            snapshot.attemptCount = attemptCountValue.get();
        }
        return snapshot;
    }
}
