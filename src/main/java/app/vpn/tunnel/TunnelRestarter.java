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

    /** limit plných obnov: 3 za 60 s */
    public final RateLimiter recoveryLimiter;

    public final VpnLifecycle scheduler;

    public final long timeoutMs;

    /** obnova spojení a zastavení VPN */
    public final VpnLifecycle recovery;

    public TunnelRestarter(RateLimiter recoveryLimiter, VpnLifecycle scheduler, VpnLifecycle recovery) {
        this.recoveryLimiter = recoveryLimiter;
        this.scheduler = scheduler;
        // The timeout is fixed at 2000 ms for every instance and cannot be passed in.
        this.timeoutMs = 2000L;
        this.recovery = recovery;
    }

    /** Změna generace zneplatní všechny dosavadní naplánované kroky služby. */
    public final int bumpGeneration() {
        ShieldVpnService service = scheduler.service;
        // Removing the token's callbacks and raising the counter both invalidate old steps; the
        // counter also covers steps that still run, because StaleRetryTask compares it.
        service.mainHandler.removeCallbacksAndMessages(service.handlerToken);
        generation += 1;
        return generation;
    }

    /**
     * Naplánuje krok, který se provede jen pro generaci platnou v okamžiku plánování.
     */
    public final void scheduleIfCurrent(int generation, kotlin.jvm.functions.Function0 action) {
        StaleRetryTask staleRetryTask = new StaleRetryTask(this, generation, action, 0);
        // Posted with zero delay; the generation check happens only when the step runs.
        scheduler.postDelayed(0L, staleRetryTask);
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
