package app.vpn.tunnel;

/** Výsledek jednoho kroku hlídače handshaku: nic, počkej, nebo zkus znovu. */
public abstract class Poller implements BackoffOutcome {
}
