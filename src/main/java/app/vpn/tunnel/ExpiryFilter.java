package app.vpn.tunnel;

import base.IndexedBase;
import functions.Function;

public final class ExpiryFilter extends IndexedBase implements Function {
    public final long startMillis;
    public final RateLimiter owner;

    public ExpiryFilter(long startMillis, RateLimiter owner) {
        super(1);
        this.startMillis = startMillis;
        this.owner = owner;
    }

    /**
     * True when the timestamp is more than windowMillis older than startMillis. A timestamp
     * exactly at the window edge is kept.
     */
    @Override
    public final Object test(Object obj) {
        long longValue = ((Number) obj).longValue();
        return startMillis - longValue > owner.windowMillis;
    }
}
