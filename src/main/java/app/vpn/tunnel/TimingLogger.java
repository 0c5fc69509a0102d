package app.vpn.tunnel;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Logs an operation name and its duration in milliseconds under the WgTiming tag. Arity 2 matches
 * the two arguments of invoke.
 */
public final class TimingLogger extends Lambda implements Function2 {
    public static final TimingLogger logger = new TimingLogger(2);

    @Override
    public final Object invoke(Object operation, Object ms) {
        // Throws ClassCastException unless operation is a String and ms is a Number.
        String operationName = (String) operation;
        long durationMs = ((Number) ms).longValue();
        Intrinsics.checkNotNullParameter(operationName, "operation");
        Log.i("WgTiming", operationName + " " + durationMs + " ms");
        return Unit.INSTANCE;
    }

    public TimingLogger(int arity) {
        super(arity);
    }
}
