/*
 * Order matters: VpnWorker's watchdog switches on these states' ordinals.
 */
package app.vpn.tunnel;

public enum RetryState {
    OFF,
    WATCHING,
    WAITING,
    RETRYING
}
