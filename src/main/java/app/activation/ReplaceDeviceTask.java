package app.activation;

import com.pelmevik.agent.wg.WgNative;

import app.vpn.tunnel.Device;
import functions.Function;
import functions.Supplier;
import runtime.Checks;
import runtime.IndexedBase;

/**
 * Brings up a new device on the tunnel. Mode 0 also turns off the device it replaces; modes 1
 * and 3 run modes 0 and 2 through WgTunnel.runExclusive.
 */
public final class ReplaceDeviceTask extends IndexedBase implements Supplier {
    public final int mode;
    public final WgTunnel tunnel;
    public final Device device;
    public final String settings;
    public final Function turnOn;

    public ReplaceDeviceTask(WgTunnel tunnel, Device device, String settings, Function turnOn, int mode) {
        super(0);
        this.mode = mode;
        this.tunnel = tunnel;
        this.device = device;
        this.settings = settings;
        this.turnOn = turnOn;
    }

    public final TunnelResult start() {
        switch (mode) {
            case 0: {
                TunnelResult result;
                // A stopped tunnel gets a CLOSED failure instead of a new device.
                if (tunnel.stopped) {
                    result = new TunnelFailure("CLOSED");
                } else {
                    // The old handle is taken and cleared before bringUp. The finally block then
                    // turns it off whether bringUp returns or throws.
                    int replaced = tunnel.tunnelHandle;
                    tunnel.tunnelHandle = -1;
                    try {
                        result = WgTunnel.bringUp(tunnel, device, settings, turnOn);
                    } finally {
                        // Failures turning off the old device are only logged. They never hide
                        // bringUp's result or exception.
                        if (replaced >= 0) {
                            try {
                                long started = ((Number) tunnel.clock.invoke()).longValue();
                                try {
                                    ((NativeWgBackend) tunnel.nativeBridge).getClass();
                                    WgNative.wgTurnOff(replaced);
                                } finally {
                                    try {
                                        tunnel.timings.invoke("turnOff",
                                            ((Number) tunnel.clock.invoke()).longValue() - started);
                                    } catch (Throwable timingError) {
                                        Checks.createFailure(timingError);
                                    }
                                }
                            } catch (Throwable error) {
                                tunnel.log.warn("turnOff of the replaced device");
                            }
                        }
                    }
                }
                return result;
            }
            case 1:
                // Modes 1 and 3 pass modes 0 and 2 to runExclusive and cast whatever it returns to
                // TunnelResult.
                return (TunnelResult) tunnel.runExclusive(new ReplaceDeviceTask(tunnel, device, settings, turnOn, 0));
            case 2:
                // Mode 2 leaves any current handle as it is and only refuses on a stopped tunnel.
                return tunnel.stopped ? new TunnelFailure("CLOSED") : WgTunnel.bringUp(tunnel, device, settings, turnOn);
            default:
                return (TunnelResult) tunnel.runExclusive(new ReplaceDeviceTask(tunnel, device, settings, turnOn, 2));
        }
    }

    @Override
    public final Object invoke() {
        return start();
    }
}
