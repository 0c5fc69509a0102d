package app.vpn.tunnel;

import com.pelmevik.agent.vpn.ShieldVpnService;

/**
 * Restarty tunelu řízené generací — kroky naplánované pro starou generaci se zahodí.
 */
public final class TunnelRestarter {

    /** generace — naplánované kroky podle ní poznají, že jsou zastaralé */
    public volatile int generation;

    /** po uzavření se naplánované kroky už neprovedou */
    public boolean closed;

    /** přístup ke službě a plánování kroků */
    public final ServiceController config;

    public final RestartScheduler scheduler;

    public final long timeoutMs;

    /** obnova spojení a zastavení VPN */
    public final ServiceController recovery;

    public TunnelRestarter(ServiceController config, RestartScheduler scheduler, ServiceController recovery) {
        this.config = config;
        this.scheduler = scheduler;
        // The timeout is fixed at 2000 ms for every instance and cannot be passed in.
        this.timeoutMs = 2000L;
        this.recovery = recovery;
    }

    /** Změna generace zneplatní všechny dosavadní naplánované kroky služby. */
    public final int bumpGeneration() {
        ShieldVpnService service = config.service;
        // Removing the token's callbacks and raising the counter both invalidate old steps; the
        // counter also covers steps that still run, because StaleRetryTask compares it.
        service.handler.removeCallbacksAndMessages(service.token);
        generation += 1;
        return generation;
    }

    /**
     * Naplánuje krok, který se provede jen pro generaci platnou v okamžiku plánování.
     */
    public final void scheduleIfCurrent(int generation, y.a_2 action) {
        StaleRetryTask staleRetryTask = new StaleRetryTask(this, generation, action, 0);
        ServiceController config = this.config;
        // Posted with zero delay; the generation check happens only when the step runs.
        config.post(0L, staleRetryTask);
    }

    /**
     * Zneplatní naplánované kroky a zastaví VPN.
     */
    public final void restart() {
        // Invalidate first, so nothing scheduled earlier runs while or after the VPN stops.
        bumpGeneration();
        recovery.stopVpnNow();
    }
}
