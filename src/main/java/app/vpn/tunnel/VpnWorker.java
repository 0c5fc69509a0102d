/*
 * Runs one ShieldVpnService job per instance, chosen by opMode. The jobs close the TUN descriptor,
 * replace the TUN after the dropping reader ends, report state, run a WireGuard handshake
 * watchdog, count a network event, or create a WgTunnel. invoke returns a Boolean for modes 2 to
 * 4, a WgTunnel above 9 and Unit otherwise. The watchdog reads a WireGuardSnapshot and advances
 * the service's BackoffTimer. On a pause it stops the tunnel and hands the TUN to a dropping
 * reader until the retry time; a due retry calls retryWireguard.
 */
package app.vpn.tunnel;

import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import app.activation.WgTunnel;
import app.activation.TurnOffTask;

import com.pelmevik.agent.vpn.ShieldVpnService;


public final class VpnWorker extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {

    /**
     * Fixed at construction; modes 0, 6, 7 and 8 all do the same descriptor close.
     */
    public final int opMode;

    public final ShieldVpnService service;

    /**
     * Mode 2 reports always-on, mode 3 lockdown, and every other mode whether the service state is RUNNING.
     */
    public final Boolean checkState() {
        switch (this.opMode) {
            case 2:
                return service.isAlwaysOn();
            case 3:
                return service.isLockdownEnabled();
            default:
                return service.state == ServiceState.RUNNING;
        }
    }

    /**
     * Mode 9 and any mode without its own case fall to the default branch.
     */
    public final void runTask() {
        BackoffOutcome outcome;
        switch (this.opMode) {
            case 0:
                // Any Throwable from close is caught and only wrapped by createFailure, so the
                // caller does not see it.
                try {
                    ParcelFileDescriptor tun = this.service.tunDescriptor;
                    if (tun != null) {
                        tun.close();
                    }
                } catch (Throwable error) {
                    kotlin.ResultKt.createFailure(error);
                }
                return;
            case 1:
                // Nothing happens once the service is not RUNNING or the user has asked to stop.
                if (this.service.state != ServiceState.RUNNING || this.service.userRequestedStop) {
                    return;
                }
                Log.w("ShieldVpnService", "wireguard: dropping reader ended — replacing the TUN");
                TunnelRestarter tunnelRestarter = this.service.restarter;
                if (tunnelRestarter.closed) {
                    return;
                }
                // The generation is bumped on both paths. When the limiter refuses, the lifecycle
                // gives up; otherwise replaceTunnel is tried first, and a full restart follows
                // only if it returns false.
                boolean recoveryAllowed = tunnelRestarter.recoveryLimiter.tryAcquire();
                VpnLifecycle vpnLifecycle = tunnelRestarter.scheduler;
                if (!recoveryAllowed) {
                    tunnelRestarter.bumpGeneration();
                    vpnLifecycle.giveUpRecovery();
                    return;
                }
                tunnelRestarter.bumpGeneration();
                if (vpnLifecycle.replaceTunnel("EXIT_TUN_READER_ENDED")) {
                    return;
                }
                tunnelRestarter.restart();
                return;
            case 5:
                if (this.service.state != ServiceState.RUNNING) {
                    return;
                }
                // The watchdog runs only when traffic exits via the server.
                if (this.service.exitMode.viaServer) {
                    WireGuardSnapshot snapshot = VpnGlobalState.snapshot();
                    BackoffTimer backoffTimer = this.service.handshakeBackoff;
                    // uptimeMillis, which stops during deep sleep, times silence and activity;
                    // elapsedRealtime, which keeps counting, times the retry deadline, so that
                    // deadline includes sleep time.
                    long uptimeMillis = SystemClock.uptimeMillis();
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    long lastHandshake = snapshot.lastHandshakeEpochSec;
                    long txBytes = snapshot.txBytes;
                    long rxBytes = snapshot.rxBytes;
                    // OFF and RETRYING do nothing. WAITING turns into RETRYING once nextRetryAtMs
                    // passes. WATCHING checks for a stalled link, by byte counters when armed and
                    // by handshake time otherwise.
                    int ordinal = backoffTimer.state.ordinal();
                    NoneOutcome none = NoneOutcome.INSTANCE;
                    RetryOutcome retry = RetryOutcome.INSTANCE;
                    if (ordinal != 0) {
                        if (ordinal != 1) {
                            if (ordinal != 2) {
                                if (ordinal != 3) {
                                    // Reached only for an ordinal above 3.
                                    throw new kotlin.NoWhenBranchMatchedException();
                                }
                                outcome = none;
                            } else if (elapsedRealtime >= backoffTimer.nextRetryAtMs) {
                                backoffTimer.state = RetryState.RETRYING;
                                outcome = retry;
                            } else {
                                outcome = none;
                            }
                        } else if (backoffTimer.armed) {
                            long maxWait = backoffTimer.maxWaitMs;
                            long handshakeTimeout = backoffTimer.handshakeTimeoutMs;
                            if (lastHandshake > 0 && lastHandshake != backoffTimer.lastHandshakeEpochSec) {
                                // A new handshake resets all silence tracking.
                                backoffTimer.lastHandshakeEpochSec = lastHandshake;
                                backoffTimer.handshakeSeen = true;
                                backoffTimer.lastActivityMs = uptimeMillis;
                                backoffTimer.attemptIndex = 0;
                                backoffTimer.lastTxBytes = txBytes;
                                backoffTimer.lastRxBytes = rxBytes;
                                backoffTimer.lastHeardMs = uptimeMillis;
                                backoffTimer.silentSinceMs = Long.MIN_VALUE;
                                outcome = none;
                            } else {
                                // A value of -1 means unseen. A counter below the stored value
                                // only re-baselines it, while a rise in rxBytes restarts the
                                // silent window.
                                if (backoffTimer.lastRxBytes != -1 && rxBytes >= backoffTimer.lastRxBytes) {
                                    if (rxBytes > backoffTimer.lastRxBytes) {
                                        backoffTimer.lastRxBytes = rxBytes;
                                        backoffTimer.lastHeardMs = uptimeMillis;
                                        backoffTimer.attemptIndex = 0;
                                        backoffTimer.silentSinceMs = Long.MIN_VALUE;
                                    }
                                } else {
                                    backoffTimer.lastRxBytes = rxBytes;
                                }
                                // tx follows the rx rule, except that a rise only starts the
                                // silence clock and never clears it.
                                if (backoffTimer.lastTxBytes != -1 && txBytes >= backoffTimer.lastTxBytes) {
                                    if (txBytes > backoffTimer.lastTxBytes) {
                                        backoffTimer.lastTxBytes = txBytes;
                                        long lastHeard = backoffTimer.lastHeardMs;
                                        // A tx rise within 15000 ms of lastHeardMs does not
                                        // start the silence clock. Example: heard at 10 s and
                                        // tx rise at 20 s gives no clock; a tx rise at 30 s starts
                                        // it.
                                        boolean recentlyHeard = lastHeard != Long.MIN_VALUE && uptimeMillis - lastHeard <= 15000;
                                        if (backoffTimer.silentSinceMs == Long.MIN_VALUE && !recentlyHeard) {
                                            backoffTimer.silentSinceMs = uptimeMillis;
                                        }
                                    }
                                } else {
                                    backoffTimer.lastTxBytes = txBytes;
                                }
                                long silentSince = backoffTimer.silentSinceMs;
                                // A retry needs silence longer than handshakeTimeoutMs and, once a
                                // handshake has been seen, no handshake activity for over
                                // maxWaitMs. Example: silent since 10000 and now 131000 gives
                                // 121000 > 120000, but with lastActivityMs 0 the 131000 ms gap is
                                // under 180000, so nothing happens yet.
                                if (silentSince != Long.MIN_VALUE && uptimeMillis - silentSince > handshakeTimeout && (!backoffTimer.handshakeSeen || uptimeMillis - backoffTimer.lastActivityMs > maxWait)) {
                                    outcome = backoffTimer.scheduleRetry(elapsedRealtime);
                                } else {
                                    outcome = none;
                                }
                            }
                        } else {
                            // Without arming, only handshakes count: a new one refreshes
                            // lastActivityMs and resets the delay index.
                            if (lastHandshake > 0 && lastHandshake != backoffTimer.lastHandshakeEpochSec) {
                                backoffTimer.lastHandshakeEpochSec = lastHandshake;
                                backoffTimer.handshakeSeen = true;
                                backoffTimer.lastActivityMs = uptimeMillis;
                                backoffTimer.attemptIndex = 0;
                            }
                            // The limit is 180000 ms after a handshake has been seen and 120000 ms
                            // before. Example: with no handshake, lastActivityMs 50000, now 170001
                            // and attemptIndex 0, the gap is 120001, which is past 120000, so the
                            // first 60000 ms delay is scheduled.
                            if (uptimeMillis - backoffTimer.lastActivityMs > (backoffTimer.handshakeSeen ? backoffTimer.maxWaitMs : backoffTimer.handshakeTimeoutMs)) {
                                outcome = backoffTimer.scheduleRetry(elapsedRealtime);
                            } else {
                                outcome = none;
                            }
                        }
                    } else {
                        outcome = none;
                    }
                    // A PauseOutcome comes only from scheduleRetry, which has already set WAITING
                    // and the deadline.
                    if (outcome instanceof PauseOutcome) {
                        long delayMillis = ((PauseOutcome) outcome).delayMillis;
                        ParcelFileDescriptor tun = this.service.tunDescriptor;
                        // Without a TUN there is nothing to pause, so the timer drops back to OFF
                        // with its index and deadline cleared.
                        if (tun == null) {
                            backoffTimer.state = RetryState.OFF;
                            backoffTimer.attemptIndex = 0;
                            backoffTimer.nextRetryAtMs = 0L;
                            return;
                        }
                        ShieldVpnService shieldVpnService = this.service;
                        // The tunnel is turned off only if the lazy value already exists, so it is
                        // not created just to be stopped; exceptions from the turn-off are
                        // ignored.
                        if (shieldVpnService.tunnelLazy.isInitialized()) {
                            WgTunnel wgTunnel = (WgTunnel) shieldVpnService.tunnelLazy.getValue();
                            try {
                                wgTunnel.runExclusive(new TurnOffTask(wgTunnel, 1));
                            } catch (Exception unused) {
                            }
                        }
                        // wireguardSession is cleared whether or not the tunnel existed.
                        shieldVpnService.wireguardSession = null;

                        long nowSec = System.currentTimeMillis() / 1000;
                        // The resume time is now in epoch seconds plus the delay rounded up: 60000
                        // ms adds 60 and 60500 ms adds 61.
                        VpnGlobalState.setState("čeká na server", ((delayMillis + 999) / 1000) + nowSec, 2);
                        Log.w("ShieldVpnService", "wireguard: no handshake for too long — paused, every packet is dropped; next try in " + (delayMillis / 1000) + " s");
                        // The object from dropReaderPipeFactory goes to a WakeHandler with the
                        // service and the TUN. If making it throws, READER_ERROR_LOG logs the
                        // exception and the WakeHandler is not run.
                        ResourceFactory resourceFactory = ResourceFactory.dropReaderPipeFactory;
                        WakeHandler wakeHandler = new WakeHandler(this.service, tun, 1);
                        VpnErrorHandler handler = VpnErrorHandler.READER_ERROR_LOG;
                        Object closer;
                        try {
                            closer = resourceFactory.invoke();
                        } catch (Exception error) {
                            handler.invoke(error);
                            return;
                        }
                        wakeHandler.invoke(closer);
                        return;
                    }
                    // A RETRYING result from the WAITING branch leads here; NoneOutcome ends the
                    // run.
                    if (kotlin.jvm.internal.Intrinsics.areEqual(outcome, retry)) {
                        this.service.retryWireguard("TIMER");
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 6:
                try {
                    ParcelFileDescriptor tun = this.service.tunDescriptor;
                    if (tun != null) {
                        tun.close();
                    }
                } catch (Throwable error) {
                    kotlin.ResultKt.createFailure(error);
                }
                return;
            case 7:
                try {
                    ParcelFileDescriptor tun = this.service.tunDescriptor;
                    if (tun != null) {
                        tun.close();
                    }
                } catch (Throwable error) {
                    kotlin.ResultKt.createFailure(error);
                }
                return;
            case 8:
                try {
                    ParcelFileDescriptor tun = this.service.tunDescriptor;
                    if (tun != null) {
                        tun.close();
                    }
                } catch (Throwable error) {
                    kotlin.ResultKt.createFailure(error);
                }
                return;
            default:
                // Reached by mode 9: bumps the second counter of networkEvents and posts
                // VpnEventTask mode 3 to the main handler.
                VpnGlobalState.networkEvents.getSecond().incrementAndGet();
                this.service.mainHandler.post(new VpnEventTask(this.service, 3));
                return;
        }
    }

    public VpnWorker(ShieldVpnService shieldVpnService, int mode) {
        super(0);
        this.opMode = mode;
        this.service = shieldVpnService;
    }

    /**
     * Modes 2, 3 and 4 go to checkState, so mode 4 reports whether the service is RUNNING; 0, 1
     * and 5 to 9 go to runTask.
     */
    @Override
    public final java.lang.Object invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        switch (this.opMode) {
            case 0:
                runTask();
                return unit;
            case 1:
                runTask();
                return unit;
            case 2:
                return checkState();
            case 3:
                return checkState();
            case 4:
                return checkState();
            case 5:
                runTask();
                return unit;
            case 6:
                runTask();
                return unit;
            case 7:
                runTask();
                return unit;
            case 8:
                runTask();
                return unit;
            case 9:
                runTask();
                return unit;
            default:
                // Every mode above 9 builds a new WgTunnel whose callbacks hold the service.
                return new WgTunnel(new TunnelCallbacks(this.service, 4));
        }
    }
}
