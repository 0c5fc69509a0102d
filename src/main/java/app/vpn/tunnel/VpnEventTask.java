/*
 * Runnable that handles one service event chosen by eventCode. A system revoke (0) logs the event,
 * records REVOKED and calls restart, which bumps the generation and stops the VPN. A registration
 * change (1) or server address change (2) acts only while the service is RUNNING with viaServer
 * set and the restarter is open: it bumps the generation, tries recovery and restarts if recovery
 * fails. Any other code tries recovery for a network change and, on failure, launches a
 * NetworkChangeJob on the IO dispatcher in the service scope.
 */
package app.vpn.tunnel;

import android.util.Log;

import com.pelmevik.agent.vpn.ShieldVpnService;

/**
 * Události služby: 0 = systémové revoke, 1 = změna registrace, 2 = změna adresy serveru,
 * ostatní = změna sítě.
 */
public final class VpnEventTask implements Runnable {

    /** 0 = systémové revoke, 1 = změna registrace, 2 = změna adresy serveru, jinak změna sítě */
    public final int eventCode;

    /** svázaná instance služby */
    public final ShieldVpnService service;

    public VpnEventTask(ShieldVpnService service, int eventCode) {
        this.eventCode = eventCode;
        this.service = service;
    }

    @Override
    public final void run() {
        ServiceState running = ServiceState.RUNNING;
        switch (eventCode) {
            // A revoke checks neither the service state nor restarter.closed, so it always records
            // the reason and stops.
            case 0:
                service.logEvent("SYSTEM_REVOKE", null);
                service.setStopReason(StopReason.REVOKED);
                service.restarter.restart();
                return;
            case 1:
                // In any other state, or when the exit mode is not via the server, the event is
                // dropped without a log line.
                if (service.state == running && service.exitMode.viaServer) {
                    Log.i("ShieldVpnService", "wireguard: registration changed \u2014 reading its config again");
                    TunnelRestarter restarter = service.restarter;
                    if (!restarter.closed) {
                        // Bumping first removes the service's queued handler callbacks and turns
                        // every pending StaleRetryTask into a no-op before recovery starts.
                        restarter.bumpGeneration();
                        if (!service.tryRecover("REGISTRATION_CHANGED")) {
                            // restart bumps the generation once more, so on this path it rises by
                            // two, for example from 5 to 6 and then to 7.
                            restarter.restart();
                        }
                    }
                }
                return;
            case 2:
                if (service.state == running && service.exitMode.viaServer) {
                    Log.i("ShieldVpnService", "wireguard: the server's address changed \u2014 replacing the TUN");
                    TunnelRestarter restarter = service.restarter;
                    if (!restarter.closed) {
                        restarter.bumpGeneration();
                        if (!service.tryRecover("SERVER_ADDRESS_CHANGED")) {
                            restarter.restart();
                        }
                    }
                }
                return;
            default:
                // This branch checks neither the service state nor restarter.closed before trying
                // recovery.
                if (!service.tryRecover("NETWORK_CHANGED")) {
                    kotlinx.coroutines.BuildersKt.launch(service.serviceScope, kotlinx.coroutines.Dispatchers.getIO(), kotlinx.coroutines.CoroutineStart.DEFAULT, new NetworkChangeJob(service, null));
                }
                return;
        }
    }
}
