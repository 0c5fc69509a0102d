package app.vpn.tunnel;

/** What one step of the handshake watchdog decided. */
public interface BackoffOutcome {}
