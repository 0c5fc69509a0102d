/*
 * Eight connection states carried in the state field of ShieldLook and ShieldView.
 */
package app.shield;

public enum VpnState {
    VPN_OFF,
    LOCAL,
    NO_NETWORK,
    CONNECTING,
    CONNECTED,
    SERVER_NOT_RESPONDING,
    WG_BLOCKED,
    WG_WAITING;
}
