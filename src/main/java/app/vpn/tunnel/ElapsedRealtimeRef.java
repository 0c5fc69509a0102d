/*
 * Exposes SystemClock.elapsedRealtime() as a no-argument function, so code that takes a Function0
 * clock reads milliseconds since boot, deep sleep included, boxed as a Long.
 */
package app.vpn.tunnel;

import android.os.SystemClock;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** Function reference to {@link SystemClock#elapsedRealtime()}. */
public final class ElapsedRealtimeRef extends FunctionReferenceImpl implements Function0 {
    public static final ElapsedRealtimeRef ELAPSED_REALTIME = new ElapsedRealtimeRef(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J", 0);

    @Override
    public final Object invoke() {
        return Long.valueOf(SystemClock.elapsedRealtime());
    }

    public ElapsedRealtimeRef(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
