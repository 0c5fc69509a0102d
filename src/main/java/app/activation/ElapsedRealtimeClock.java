package app.activation;

import android.os.SystemClock;

public final class ElapsedRealtimeClock extends z.g_2 implements y.a_2 {
    public static final ElapsedRealtimeClock ELAPSED = new ElapsedRealtimeClock(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J", 0);

    /**
     * Returns milliseconds since boot, counting deep sleep, unaffected by wall-clock changes.
     */
    @Override
    public final Object e() {
        return SystemClock.elapsedRealtime();
    }

    public ElapsedRealtimeClock(int i, Class owner, String name, String signature, int j) {
        super(i, owner, name, signature, j);
    }
}
