package app.vpn.tunnel;

/**
 * Stav služby VPN.
 */
public enum ServiceState {

    STOPPED,

    STARTING,

    /**
     * RUNNING is the only state in which VpnEventTask acts on registration or server address
     * changes.
     */
    RUNNING,

    STOPPING,

    FAILED
}
