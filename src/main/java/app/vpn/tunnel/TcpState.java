/*
 * Five session states; the declaration order fixes each ordinal, from CLOSED at 0 to CLOSED_FINAL
 * at 4.
 */
package app.vpn.tunnel;

public enum TcpState {

    CLOSED,

    SYN_RECEIVED,

    ESTABLISHED,

    FIN_WAIT,

    CLOSED_FINAL
}
