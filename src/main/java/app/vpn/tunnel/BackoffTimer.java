/*
 * Holds the handshake watchdog state that VpnWorker mode 5 reads and rewrites on each run, with
 * fixed limits of 120000 ms and 180000 ms and a four-step delay list. scheduleRetry is the only
 * method: it uses up one delay, moves to WAITING and records the deadline.
 */
package app.vpn.tunnel;

public final class BackoffTimer {
    public static final java.util.List DELAYS_MS = kotlin.collections.CollectionsKt.listOf(new Long[]{60000L, 120000L, 300000L, 600000L});
    public final long handshakeTimeoutMs;
    public final long maxWaitMs;
    public final java.util.List delaysMs;

    public int attemptIndex;
    public long lastActivityMs;
    public long lastRxBytes;
    public long lastHandshakeEpochSec;
    public long lastTxBytes;
    public long nextRetryAtMs;
    public long silentSinceMs;
    public long lastHeardMs;
    public RetryState state;
    public boolean armed;
    public boolean handshakeSeen;

    public BackoffTimer() {
        this.handshakeTimeoutMs = 120000;
        this.maxWaitMs = 180000;
        this.delaysMs = DELAYS_MS;
        // Keeps getLastIndex in scheduleRetry from being -1.
        if (this.delaysMs.isEmpty()) {
            throw new IllegalArgumentException("at least one delay");
        }
        this.state = RetryState.OFF;
        // -1 marks a byte counter not yet seen and Long.MIN_VALUE a time not yet set; the watchdog
        // tests for both.
        this.lastTxBytes = -1L;
        this.silentSinceMs = Long.MIN_VALUE;
        this.lastRxBytes = -1L;
        this.lastHeardMs = Long.MIN_VALUE;
    }

    // Picks the next delay (the last one repeats) and waits until now + delay.
    public final PauseOutcome scheduleRetry(long now) {
        // attemptIndex 0 gives 60000 ms, while 3, 4 or any higher index all give index 3, which is
        // 600000 ms.
        int index = Math.min(this.attemptIndex,
                kotlin.collections.CollectionsKt.getLastIndex(this.delaysMs));
        long delayMs = ((Number) this.delaysMs.get(index)).longValue();
        this.attemptIndex++;
        this.state = RetryState.WAITING;
        this.nextRetryAtMs = now + delayMs;
        return new PauseOutcome(delayMs);
    }
}
