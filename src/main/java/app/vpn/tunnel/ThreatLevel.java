/*
 * Level passed as level into SessionConfig by VpnHelpers.newSession.
 */
package app.vpn.tunnel;

public enum ThreatLevel {

    GREEN(),
    YELLOW(),
    RED();

    ThreatLevel() {
    }
}
