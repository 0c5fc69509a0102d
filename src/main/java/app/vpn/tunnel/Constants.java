package app.vpn.tunnel;

import kotlin.time.Duration;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

/**
 * Holds one shared default Duration, created once when the class loads.
 */
public abstract class Constants {
    public static final long defaultValue;

    static {
        Duration.Companion.getClass();
        defaultValue = DurationKt.toDuration(544, DurationUnit.MILLISECONDS);
    }
}
