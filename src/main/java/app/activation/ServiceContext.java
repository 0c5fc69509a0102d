/*
 * Bundles the dependencies the activation code runs with: a config store, a device API, four
 * no-argument functions for the public key, the token source, the clock and the change callback.
 * The publicKey and changed functions come from the VpnAction and BoundCallback arguments. Reading
 * clock gives milliseconds since boot, and each call to randomSource yields a new grouped Base32
 * token.
 */
package app.activation;

import app.timer.VpnAction;
import app.wiring.BoundCallback;
import kotlin.jvm.functions.Function0;

public final class ServiceContext {
    public final Function0 clock;
    public final Function0 changed;
    public final Function0 publicKey;
    public final Function0 randomSource;
    public final DeviceApi api;
    public final TunnelConfigFile store;

    /**
     * Random source and clock are fixed to ValueSupplier.NEW_TOKEN and elapsed realtime. Only the four
     * arguments vary.
     */
    public ServiceContext(TunnelConfigFile store, DeviceApi deviceApi, VpnAction vpnAction, BoundCallback boundCallback) {
        ValueSupplier tokenSource = ValueSupplier.NEW_TOKEN;
        ElapsedRealtimeClock elapsedClock = ElapsedRealtimeClock.ELAPSED;
        this.store = store;
        this.api = deviceApi;
        this.publicKey = vpnAction;
        this.randomSource = tokenSource;
        this.clock = elapsedClock;
        this.changed = boundCallback;
    }
}
