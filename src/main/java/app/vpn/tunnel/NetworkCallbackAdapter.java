/*
 * Feeds ConnectivityManager callbacks to a NetworkMonitor in one of two modes, fixed by which
 * constructor was used. In mode 0 only onCapabilitiesChanged acts: it passes the capabilities to
 * source's invoke and reports the returned Boolean with the network. In mode 1 every callback first
 * updates the tracker's networks map, then reports whichever network tracker.bestNetwork()
 * returns, always with validated false. Each event the adapter acts on bumps
 * VpnGlobalState.networkEvents's first counter once.
 */
package app.vpn.tunnel;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicLong;

import app.timer.KeyPairSource;
import app.timer.NetworkInfo;
import app.timer.NetworkMonitor;
import app.timer.NetworkType;

/**
 * NetworkCallback with two modes: mode 0 forwards capability changes straight
 * to the [listener]; mode 1 keeps the tracked networks up to date and
 * forwards the tracker's selected network.
 */
public final class NetworkCallbackAdapter extends android.net.ConnectivityManager.NetworkCallback {

    public final int mode;

    public final app.timer.NetworkMonitor listener;

    /**
     * VpnErrorHandler.CAPABILITY_CHECK in mode 0 and the KeyPairSource tracker in mode 1; each
     * use casts it back to the type its mode expects.
     */
    public final java.lang.Object source;

    public NetworkCallbackAdapter(@org.jetbrains.annotations.NotNull
    app.timer.NetworkMonitor listener) {
        super();
        this.mode = 0;
        this.listener = listener;
        this.source = VpnErrorHandler.CAPABILITY_CHECK;
    }

    public NetworkCallbackAdapter(@org.jetbrains.annotations.NotNull
    app.timer.KeyPairSource tracker, @org.jetbrains.annotations.NotNull
    app.timer.NetworkMonitor listener) {
        super();
        this.mode = 1;
        this.source = tracker;
        this.listener = listener;
    }

    /**
     * The counter is bumped before the type check, so a best-network result that is null or not a
     * Network still counts but reaches no listener.
     */
    public final void dispatch(java.lang.Object result) {
        VpnGlobalState.networkEvents.getFirst().incrementAndGet();
        Network network;
        if (result instanceof Network) {
            network = (Network) result;
        } else {
            network = null;
        }
        if (network == null) {
            return;
        }
        listener.updateNetwork(network, false);
    }

    @java.lang.Override
    public final void onAvailable(@org.jetbrains.annotations.NotNull
    android.net.Network network) {
        switch (mode) {
            case 1: {
                KeyPairSource tracker = (KeyPairSource) source;
                LinkedHashMap networks = (LinkedHashMap) tracker.networks;
                // A network already present keeps its NetworkInfo; an unconditional put would
                // reset it to null if capabilities had arrived first.
                if (!networks.containsKey(network)) {
                    networks.put(network, null);
                }
                dispatch(tracker.bestNetwork());
                return;
            }
            default:
                // In mode 0, availability and loss go only to the base class.
                super.onAvailable(network);
                return;
        }
    }

    @java.lang.Override
    public final void onLost(@org.jetbrains.annotations.NotNull
    android.net.Network network) {
        switch (mode) {
            case 1: {
                KeyPairSource tracker = (KeyPairSource) source;
                ((LinkedHashMap) tracker.networks).remove(network);
                dispatch(tracker.bestNetwork());
                return;
            }
            default:
                super.onLost(network);
                return;
        }
    }

    @java.lang.Override
    public final void onCapabilitiesChanged(@org.jetbrains.annotations.NotNull
    android.net.Network network, @org.jetbrains.annotations.NotNull
    android.net.NetworkCapabilities capabilities) {
        switch (mode) {
            case 0: {
                VpnGlobalState.networkEvents.getFirst().incrementAndGet();
                boolean validated = (Boolean) ((kotlin.jvm.functions.Function1) source).invoke(capabilities);
                listener.updateNetwork(network, validated);
                return;
            }
            default: {
                // Transports are checked in the order ethernet, Wi-Fi, cellular, so a network
                // reporting both Wi-Fi and cellular is typed WIFI.
                KeyPairSource tracker = (KeyPairSource) source;
                NetworkInfo info = new NetworkInfo(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? NetworkType.ETHERNET
                        : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? NetworkType.WIFI
                        : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? NetworkType.CELLULAR : NetworkType.OTHER);
                ((LinkedHashMap) tracker.networks).put(network, info);
                // put replaces the info of a known network but keeps its place in the
                // LinkedHashMap's insertion order.
                dispatch(tracker.bestNetwork());
                return;
            }
        }
    }
}
