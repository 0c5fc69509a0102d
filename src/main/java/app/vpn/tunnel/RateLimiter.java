/*
 * Sliding-window limiter that allows at most 3 acquisitions per 60000 ms, as measured by clock.
 */
package app.vpn.tunnel;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import java.util.ArrayList;

public final class RateLimiter {

    public final Function0 clock = ElapsedRealtimeRef.ELAPSED_REALTIME;
    public final int maxEvents = 3;
    public final long windowMillis = 60000;
    public final Object lock = new Object();

    public final ArrayList<Long> timestamps = new ArrayList<>();

    /**
     * Expired timestamps are dropped first, and a refusal records nothing. With grants at 0, 10
     * and 20, a call at 30 is refused, at 60000 still refused, and at 60001 admitted.
     */
    public final boolean tryAcquire() {
        synchronized (this.lock) {
            long now = ((Number) clock.invoke()).longValue();
            CollectionsKt.removeAll(this.timestamps, new ExpiryFilter(now, this));
            if (this.timestamps.size() < maxEvents) {
                timestamps.add(Long.valueOf(now));
                return true;
            }
            return false;
        }
    }
}
