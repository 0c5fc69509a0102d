package app.vpn.tunnel;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ExpiryFilter extends Lambda implements Function1 {
    public final long nowMillis;
    public final RateLimiter limiter;

    public ExpiryFilter(long nowMillis, RateLimiter limiter) {
        super(1);
        this.nowMillis = nowMillis;
        this.limiter = limiter;
    }

    /**
     * True when the timestamp is more than windowMillis older than nowMillis. A timestamp
     * exactly at the window edge is kept.
     */
    @Override
    public final Object invoke(Object obj) {
        long timestamp = ((Number) obj).longValue();
        return nowMillis - timestamp > limiter.windowMillis;
    }
}
