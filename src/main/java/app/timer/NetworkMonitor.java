package app.timer;

import android.net.Network;

import com.pelmevik.agent.vpn.ShieldVpnService;

import app.vpn.tunnel.VpnWorker;

/**
 * Receives the network the VPN runs over. A switch from one network to another is posted to the
 * service as a network change; the first report only records the network.
 */
public final class NetworkMonitor {
    public final ShieldVpnService service;
    public Network current;

    public NetworkMonitor(ShieldVpnService service) {
        this.service = service;
    }

    public final void updateNetwork(Network network, boolean validated) {
        Network previous;
        synchronized (this) {
            previous = current;
            current = network;
        }
        if (previous != null && !previous.equals(network)) {
            new VpnWorker(service, 9).invoke();
        }
    }
}
