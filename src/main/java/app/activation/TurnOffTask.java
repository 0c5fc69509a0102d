/*
 * Takes the tunnel's current handle, resets tunnelHandle to -1 and turns that native device off,
 * reporting the elapsed clock time to timings. Mode 0 first sets stopped and returns if it was
 * already set, so a repeated stop turns nothing off. Timing errors are dropped, but wgTurnOff
 * errors propagate.
 */
package app.activation;

import com.pelmevik.agent.wg.WgNative;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** Turns off the tunnel's native device; mode 0 does so at most once per tunnel. */
public final class TurnOffTask extends Lambda implements Function0 {
    public final int mode;
    public final WgTunnel tunnel;

    public TurnOffTask(WgTunnel tunnel, int mode) {
        super(0);
        this.mode = mode;
        this.tunnel = tunnel;
    }

    public final void turnOff() {
        if (mode == 0) {
            if (tunnel.stopped) return;
            tunnel.stopped = true;
        }
        int handle = tunnel.tunnelHandle;
        // The handle is cleared before the native call, so even if wgTurnOff throws, a later call
        // will not turn off the same handle again.
        tunnel.tunnelHandle = -1;
        if (handle < 0) return;
        long started = ((Number) tunnel.clock.invoke()).longValue();
        try {
            tunnel.nativeBridge.getClass();
            WgNative.wgTurnOff(handle);
        } finally {
            try {
                tunnel.timings.invoke("turnOff", ((Number) tunnel.clock.invoke()).longValue() - started);
            } catch (Throwable t) { ResultKt.createFailure(t); }
        }
    }

    @Override
    public final Object invoke() {
        turnOff();
        return Unit.INSTANCE;
    }
}
