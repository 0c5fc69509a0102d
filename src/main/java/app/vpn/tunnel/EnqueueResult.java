/*
 * Outcome of TunControlQueue.offer: accepted, dropped, or refused as closed.
 */
package app.vpn.tunnel;

public enum EnqueueResult {

    QUEUED(), FULL(), CLOSED();

    EnqueueResult() {
    }
}
