/*
 * Outcome of VpnHelpers.pollDescriptors for the TUN and wake descriptors.
 */
package app.vpn.tunnel;

public enum PollResult {
    READABLE(), TIMEOUT(), CLOSED(), WOKEN();

    PollResult() {
    }
}
