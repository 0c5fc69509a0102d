/*
 * Drives the service through its main transitions, reading and writing fields of the one service
 * it wraps. startVpn reads the stored exit mode and either starts a plain VPN or establishes a
 * TUN, publishes status to VpnGlobalState and then configures the tunnel on it. replaceTunnel
 * builds a new TUN from the current config and configures it the same way. stopVpnNow clears the
 * global status and releases resources in a fixed order. giveUpRecovery marks the service FAILED.
 * The paths that end the service set STOPPED or FAILED before calling stopSelf, or find STOPPED
 * already set.
 */
package app.vpn.tunnel;

import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import app.activation.BlockedState;
import app.activation.ReplaceDeviceTask;
import app.activation.WgTunnel;
import app.activation.TunnelResult;
import app.activation.WgDeviceConfig;
import app.compat.TunnelHelpers;
import app.exitmode.ExitModeParser;
import app.timer.ExitMode;
import app.timer.VpnAction;
import app.wiring.ActionRunnable;
import com.pelmevik.agent.vpn.ShieldVpnService;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

/**
 * Start, stop, TUN replacement and the recovery give-up of {@link ShieldVpnService}.
 */
public final class VpnLifecycle {
    public final ShieldVpnService service;

    public VpnLifecycle(ShieldVpnService service) {
        this.service = service;
    }

    /** Tears the session down once; a repeated call only logs, and ends the
     *  service if it is already stopped. */
    public void stopVpnNow() {
        ShieldVpnService s = service;
        // STOPPING also returns here, so a teardown already in progress is not re-entered. Only an
        // already STOPPED service gets stopSelf again.
        if (s.state == ServiceState.STOPPED || s.state == ServiceState.STOPPING) {
            Log.w("ShieldVpnService", "stopVpnNow() called in state " + s.state + " — ignoring");
            if (s.state == ServiceState.STOPPED) {
                s.stopSelf();
            }
            return;
        }
        if (!s.cleanEnd) {
            // No clean end was flagged before this stop.
            s.setStopReason(StopReason.UNEXPECTED_END);
        }
        // STOPPING is set before any release step, so a second call arriving mid-teardown takes
        // the early return above.
        s.setState(ServiceState.STOPPING);
        // Global flags are cleared before resources are released, so status readers see the VPN as
        // down while teardown is still running.
        VpnGlobalState.vpnRunning.set(false);
        VpnGlobalState.lockdownMode.set(KillSwitchMode.UNKNOWN);
        VpnGlobalState.tunFdValid.set(false);
        VpnGlobalState.readerRunning.set(false);
        VpnGlobalState.tunEstablishedAtMs.set(0L);
        s.releaseNetwork();
        s.runOnWorker(new VpnWorker(s, 6));
        s.tunDescriptor = null;
        if (s.packetRouter != null) {
            s.packetRouter.stop();
        }
        s.packetRouter = null;
        s.releaseResources();
        // Cancelling the scope cancels coroutines launched on it, such as the TUN readers started
        // by WakeHandler, before the state becomes STOPPED.
        CoroutineScopeKt.cancel(s.serviceScope, null);
        s.setState(ServiceState.STOPPED);
        s.stopSelf();
    }

    /** Runs the action after {@code delayMs}, tagged with the service's handler token. */
    public void postDelayed(long delayMs, Function0 action) {
        ShieldVpnService s = service;
        // Tagging with handlerToken lets every action posted this way be removed together through
        // that token. The time is on the uptime clock: a delay of 5000 posted at uptime 100000
        // runs at 105000.
        s.mainHandler.postAtTime(new ActionRunnable(1, action), s.handlerToken,
                SystemClock.uptimeMillis() + delayMs);
    }

    /** Gives up after too many full recoveries and ends the service. */
    public void giveUpRecovery() {
        ShieldVpnService s = service;
        // The counter grows by one on each give-up and is not reset here.
        VpnGlobalState.recoveryGiveUps.incrementAndGet();
        s.recordError("FULL_RECOVERY_LIMIT_EXCEEDED", null);
        // Missing VPN consent or a requested exit counts as a revocation.
        s.setStopReason(VpnService.prepare(s) != null || s.exitRequested ? StopReason.REVOKED : StopReason.RECOVERY_LIMIT);
        Log.e("ShieldVpnService", "Full VPN recovery limit (3 in 60000ms) exceeded — giving up");
        s.setState(ServiceState.FAILED);
        s.stopSelf();
    }

    /** Swaps in a freshly established TUN; returns false if it could not be built. */
    public boolean replaceTunnel(String reason) {
        ShieldVpnService s = service;
        ParcelFileDescriptor old = s.tunDescriptor;
        // cfg may be null. A TUN is still built, and the result then becomes a NOT_REGISTERED
        // block.
        WgDeviceConfig cfg = TunnelHelpers.loadTunnelConfig(s);
        ParcelFileDescriptor tun;
        try {
            // On an exception or a null TUN, tunDescriptor still holds the previous TUN. The
            // method records the reason and returns false.
            tun = s.establishTun(cfg);
        } catch (Exception e) {
            s.recordError("WG_TUN_REPLACE_FAILED ".concat(reason), e);
            // Missing VPN consent or a requested exit counts as a revocation.
            s.setStopReason(VpnService.prepare(s) == null && !s.exitRequested
                    ? StopReason.TUN_REPLACE_FAILED : StopReason.REVOKED);
            return false;
        }
        if (tun == null) {
            s.recordError("WG_TUN_REPLACE_NULL ".concat(reason), null);
            s.setStopReason(VpnService.prepare(s) == null && !s.exitRequested
                    ? StopReason.TUN_REPLACE_FAILED : StopReason.REVOKED);
            return false;
        }
        // The field switches only once a new TUN exists, while old keeps the previous descriptor
        // for release below.
        s.tunDescriptor = tun;
        VpnGlobalState.lockdownMode.set(s.lockdownStateNow());
        TunnelResult result;
        if (cfg == null) {
            // Without a config the network is released and no tunnel configuration is attempted.
            s.releaseNetwork();
            result = new BlockedState("NOT_REGISTERED");
        } else {
            WgTunnel tunnel = (WgTunnel) s.tunnelLazy.getValue();
            TunHandle handle = new TunHandle(tun);
            String settings = s.settingsFor(cfg);
            TunnelCallbacks protector = new TunnelCallbacks(s, 1);
            ReplaceDeviceTask task = new ReplaceDeviceTask(tunnel, handle, settings, protector, 1);
            try {
                result = (TunnelResult) task.invoke();
            } catch (Exception e) {
                // A throwing configuration becomes a BlockedState instead of failing the
                // replacement: CLOSED if the tunnel reports stopped, otherwise START_FAILED. The
                // method still returns true.
                result = new BlockedState(tunnel.stopped ? "CLOSED" : "START_FAILED");
            }
        }
        // The old TUN is released on the worker.
        s.runOnWorker(new BackgroundJob(3, s, old));
        // Counts replacements for the log; the third one logs "TUN replaced #3".
        long n = VpnGlobalState.tunReplaced.incrementAndGet();
        Log.w("ShieldVpnService", "wireguard: TUN replaced #" + n + " after " + reason + " (" + result + ")");
        s.handleResult(result, tun, "WG_REPLACE ".concat(reason));
        return true;
    }

    /** Starts the VPN in the stored exit mode; a start while one is running is ignored. */
    public void startVpn() {
        ShieldVpnService s = service;
        SharedPreferences prefs = s.getSharedPreferences("liberty_debug_mode", 0);
        VpnAction reader = new VpnAction(1, prefs);
        // A null parse result falls back to LOCAL_ONLY.
        ExitMode mode = ExitModeParser.parse((String) reader.invoke());
        if (mode == null) {
            mode = ExitMode.LOCAL_ONLY;
        }
        // This only logs. The start continues, and with no config the tunnel ends up as a
        // NOT_REGISTERED block.
        if (mode.viaServer && TunnelHelpers.loadTunnelConfig(s) == null) {
            Log.w("ShieldVpnService", "an exit mode is stored without an activation — WireGuard stays blocked (NOT_REGISTERED)");
        }
        // Any state other than STOPPED, FAILED and STARTING included, ignores the start. A changed
        // mode therefore takes effect only after a full stop.
        if (s.state != ServiceState.STOPPED) {
            if (mode != s.exitMode) {
                Log.w("ShieldVpnService", "mode " + mode + " is stored but the VPN runs "
                        + s.exitMode + " — restart the VPN to switch");
            }
            Log.w("ShieldVpnService", "start requested in state " + s.state + " — ignoring duplicate start");
            return;
        }
        // The mode is stored before the plain or server split, so both paths report it.
        s.exitMode = mode;
        VpnGlobalState.exitModeLabel.set(mode.name());
        if (!mode.viaServer) {
            s.startPlainVpn();
            return;
        }
        s.setState(ServiceState.STARTING);
        // A new scope is made on each server start. Its SupervisorJob keeps one failing child from
        // cancelling its siblings, and stopVpnNow cancels the whole scope.
        s.serviceScope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO().plus(SupervisorKt.SupervisorJob(null)));
        try {
            Log.i("ShieldVpnService", "wireguard: startForeground");
            s.startForegroundNotification();
            WgDeviceConfig cfg = TunnelHelpers.loadTunnelConfig(s);
            ParcelFileDescriptor tun = s.establishTun(cfg);
            if (tun == null) {
                Log.e("ShieldVpnService", "wireguard: establish() returned null");
                s.recordError("WG_ESTABLISH_NULL", null);
                s.closeTun();
                s.setState(ServiceState.FAILED);
                s.stopSelf();
                return;
            }
            s.tunDescriptor = tun;
            Log.i("ShieldVpnService", "wireguard: TUN established mtu=1280");
            VpnGlobalState.vpnRunning.set(true);
            VpnGlobalState.tunFdValid.set(true);
            VpnGlobalState.tunEstablishedAtMs.set(System.currentTimeMillis());
            VpnGlobalState.lockdownMode.set(s.lockdownStateNow());
            // The state becomes RUNNING and the readers start before configuration is attempted.
            // If configuration then fails, the TUN is already live and the failure is reported
            // through a BlockedState.
            s.setState(ServiceState.RUNNING);
            s.onTunnelUp();
            s.startReaders();
            TunnelResult result;
            if (cfg == null) {
                result = new BlockedState("NOT_REGISTERED");
            } else {
                WgTunnel tunnel = (WgTunnel) s.tunnelLazy.getValue();
                TunHandle handle = new TunHandle(tun);
                String settings = s.settingsFor(cfg);
                // replaceTunnel uses kind 1 where this uses kind 3. Both kinds protect sockets
                // through the same path in TunnelCallbacks.
                TunnelCallbacks protector = new TunnelCallbacks(s, 3);
                ReplaceDeviceTask task = new ReplaceDeviceTask(tunnel, handle, settings, protector, 3);
                try {
                    result = (TunnelResult) task.invoke();
                } catch (Exception e) {
                    result = new BlockedState(tunnel.stopped ? "CLOSED" : "START_FAILED");
                }
            }
            s.handleResult(result, tun, "WG_START");
        } catch (Exception e) {
            Log.e("ShieldVpnService", "wireguard: start failed ".concat(e.getClass().getSimpleName()));
            s.recordError("WG_START_EXCEPTION", e);
            ParcelFileDescriptor t = s.tunDescriptor;
            // If the failure came before any TUN was stored, the service ends as FAILED.
            if (t == null) {
                s.closeTun();
                s.setState(ServiceState.FAILED);
                s.stopSelf();
            } else {
                // The TUN is already up: keep it and report the failure as a blocked result.
                try {
                    // Only STARTING is promoted; any other state is left as it is.
                    if (s.state == ServiceState.STARTING) {
                        s.setState(ServiceState.RUNNING);
                    }
                    s.onTunnelUp();
                    s.releaseNetwork();
                    s.handleResult(new BlockedState("START_EXCEPTION"), t, "WG_START_EXCEPTION");
                } catch (Exception e2) {
                    Log.w("ShieldVpnService", "wireguard: fail-closed after a start failure incomplete "
                            + e2.getClass().getSimpleName() + " — the TUN stays open");
                }
            }
        }
    }
}
