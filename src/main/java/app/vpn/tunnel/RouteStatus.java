/*
 * Verdict of VpnHelpers.routeStatus on a link's IPv6 routing.
 */
package app.vpn.tunnel;

public enum RouteStatus {

    BLOCKED_SEEN(),
    CONFIG_ONLY(),
    USABLE_ROUTE(),
    NOT_SEEN();

    RouteStatus() {
    }
}
