package app.vpn.tunnel;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ExpiryFilter extends Lambda implements Function1 {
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
    public final Object invoke(Object obj) {
        long longValue = ((Number) obj).longValue();
        return startMillis - longValue > owner.windowMillis;
    }
}
