/*
 * Reader outcomes; CLOSED and WOKEN share their names with PollResult's.
 */
package app.vpn.tunnel;

public enum ReaderState {
    STOPPED(), CLOSED(), WOKEN();

    ReaderState() {
    }
}
