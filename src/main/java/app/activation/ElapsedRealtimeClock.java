/*
 * Exposes SystemClock.elapsedRealtime() as a no-argument Kotlin function returning a boxed Long.
 * The shared ELAPSED instance serves as a clock in milliseconds since boot, and that count
 * includes deep sleep.
 */
package app.activation;

import android.os.SystemClock;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class ElapsedRealtimeClock extends FunctionReferenceImpl implements Function0 {
    public static final ElapsedRealtimeClock ELAPSED = new ElapsedRealtimeClock(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J", 0);

    @Override
    public final Object invoke() {
        return SystemClock.elapsedRealtime();
    }

    public ElapsedRealtimeClock(int i, Class owner, String name, String signature, int j) {
        super(i, owner, name, signature, j);
    }
}
