package app.vpn.tunnel;

import collections.ListUtils;
import functions.Supplier;

import java.util.ArrayList;

/**
 * Allows at most 3 events per sliding 60-second window on the injected clock. Pruning and counting
 * happen under lock.
 */
public final class RateLimiter {

    public final Supplier clock = ElapsedRealtimeRef.ELAPSED_REALTIME;
    public final int maxEvents = 3;
    public final long windowMillis = 60000;
    public final Object lock = new Object();

    public final ArrayList<Long> timestamps = new ArrayList<>();

    public final boolean tryAcquire() {
        synchronized (this.lock) {
            long longValue = ((Number) clock.invoke()).longValue();
            ListUtils.removeAll(this.timestamps, new ExpiryFilter(longValue, this));
            // A refused call records nothing, so repeated refusals do not extend the wait.
            if (this.timestamps.size() < maxEvents) {
                timestamps.add(Long.valueOf(longValue));
                return true;
            }
            return false;
        }
    }
}
