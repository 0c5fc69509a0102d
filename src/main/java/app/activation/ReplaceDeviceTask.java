/*
 * Starts a new tunnel device through WgTunnel.start and returns its TunnelResult. Once the tunnel
 * is stopped, it returns a BlockedState marked "CLOSED" instead. Modes 0 and 2 do the work on the
 * calling thread. Mode 0 also takes tunnelHandle and turns that previous native device off after
 * start, timing the call through tunnel.timings. If that fails, it reports through
 * tunnel.notifier. Any mode value other than 0, 1 or 2 behaves as mode 3.
 */
package app.activation;

import com.pelmevik.agent.wg.WgNative;

import app.vpn.tunnel.TunHandle;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Brings up a new device on the tunnel. Mode 0 also turns off the device it replaces; modes 1
 * and 3 run modes 0 and 2 through WgTunnel.runExclusive.
 */
public final class ReplaceDeviceTask extends Lambda implements Function0 {
    public final int mode;
    public final WgTunnel tunnel;
    public final TunHandle device;
    public final String settings;
    public final Function1 protector;

    public ReplaceDeviceTask(WgTunnel tunnel, TunHandle device, String settings, Function1 protector, int mode) {
        super(0);
        this.mode = mode;
        this.tunnel = tunnel;
        this.device = device;
        this.settings = settings;
        this.protector = protector;
    }

    public final TunnelResult start() {
        switch (mode) {
            case 0: {
                TunnelResult result;
                // A stopped tunnel skips start entirely and leaves the old handle in place.
                if (tunnel.stopped) {
                    result = new BlockedState("CLOSED");
                } else {
                    // The old handle is taken and cleared before start. The finally block then
                    // turns it off whether start returns or throws.
                    int replaced = tunnel.tunnelHandle;
                    tunnel.tunnelHandle = -1;
                    try {
                        result = WgTunnel.start(tunnel, device, settings, protector);
                    } finally {
                        // Failures turning off the old device are only logged. They never hide
                        // start's result or exception.
                        if (replaced >= 0) {
                            try {
                                long started = ((Number) tunnel.clock.invoke()).longValue();
                                try {
                                    // getClass only null-checks the bridge; wgTurnOff itself is a
                                    // static call.
                                    tunnel.nativeBridge.getClass();
                                    WgNative.wgTurnOff(replaced);
                                } finally {
                                    try {
                                        tunnel.timings.invoke("turnOff",
                                            ((Number) tunnel.clock.invoke()).longValue() - started);
                                    } catch (Throwable timingError) {
                                        // A timing failure is wrapped and dropped, so it cannot
                                        // replace the outcome of wgTurnOff.
                                        ResultKt.createFailure(timingError);
                                    }
                                }
                            } catch (Throwable error) {
                                // The notifier gets only this fixed text, not the caught error.
                                tunnel.notifier.invoke("turnOff of the replaced device");
                            }
                        }
                    }
                }
                return result;
            }
            case 1:
                return (TunnelResult) tunnel.runExclusive(new ReplaceDeviceTask(tunnel, device, settings, protector, 0));
            case 2:
                return tunnel.stopped ? new BlockedState("CLOSED") : WgTunnel.start(tunnel, device, settings, protector);
            default:
                // Every mode other than 0, 1 and 2 lands here and runs mode 2 under runExclusive.
                return (TunnelResult) tunnel.runExclusive(new ReplaceDeviceTask(tunnel, device, settings, protector, 2));
        }
    }

    @Override
    public final Object invoke() {
        return start();
    }
}
