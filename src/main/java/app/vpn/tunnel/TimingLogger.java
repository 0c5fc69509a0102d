package app.vpn.tunnel;

import android.util.Log;

import base.IndexedBase;
import coroutines.core.x_2;
import n.i_2;
import y.p_2;

/**
 * Logs an operation name and its duration in milliseconds under the WgTiming tag. Arity 2 matches
 * the two arguments of j.
 */
public final class TimingLogger extends IndexedBase implements p_2 {
    public static final TimingLogger logger = new TimingLogger(2);

    @Override
    public final Object j(Object operation, Object ms) {
        // Throws ClassCastException unless operation is a String and ms is a Number.
        String operationName = (String) operation;
        long durationMs = ((Number) ms).longValue();
        x_2.l(operationName, "operation");
        Log.i("WgTiming", operationName + " " + durationMs + " ms");
        return i_2.a;
    }

    public TimingLogger(int arity) {
        super(arity);
    }
}
