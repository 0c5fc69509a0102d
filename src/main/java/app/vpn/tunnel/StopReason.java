/*
 * Six reasons a tunnel stops, from user stop to unexpected end.
 */
package app.vpn.tunnel;

public enum StopReason {
    USER_STOP,
    REVOKED,
    RECOVERY_LIMIT,
    TUN_REPLACE_FAILED,
    START_FAILED,
    UNEXPECTED_END;

    StopReason() {
    }
}
