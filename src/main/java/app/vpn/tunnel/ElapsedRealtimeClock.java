/*
 * ELAPSED_REALTIME is the shared instance. Its invoke returns SystemClock.elapsedRealtime boxed as a
 * Long: milliseconds since boot, counting deep sleep and unaffected by wall-clock changes.
 */
package app.vpn.tunnel;

import android.os.SystemClock;

public final class ElapsedRealtimeClock extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function0 {

    public static final app.vpn.tunnel.ElapsedRealtimeClock ELAPSED_REALTIME =
            new ElapsedRealtimeClock(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J", 0);

    public ElapsedRealtimeClock(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @java.lang.Override
    public final java.lang.Object invoke() {
        return SystemClock.elapsedRealtime();
    }
}
