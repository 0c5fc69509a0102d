package app.activation;

import app.timer.VpnAction;
import app.wiring.BoundCallback;

public final class ServiceContext {
    public final y.a_2 clock;
    public final y.a_2 handler;
    public final y.a_2 listener;
    public final y.a_2 randomSource;
    public final DeviceApi storage;
    public final TunnelConfigFile tunnel;

    /**
     * Random source and clock are fixed to ValueSupplier.ONE and elapsed realtime. Only the four
     * arguments vary.
     */
    public ServiceContext(TunnelConfigFile tunnel, DeviceApi deviceApi, VpnAction vpnAction, BoundCallback boundCallback) {
        ValueSupplier valueSupplierOne = ValueSupplier.ONE;
        ElapsedRealtimeClock elapsedClock = ElapsedRealtimeClock.ELAPSED;
        this.tunnel = tunnel;
        this.storage = deviceApi;
        this.listener = vpnAction;
        this.randomSource = valueSupplierOne;
        this.clock = elapsedClock;
        this.handler = boundCallback;
    }
}
