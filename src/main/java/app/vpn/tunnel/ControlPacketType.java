/*
 * Three kinds of control packet: UDP replies, table resets and TCP control.
 */
package app.vpn.tunnel;

public enum ControlPacketType {
    UDP_REPLY,
    TABLE_RST,
    TCP_CONTROL;

    ControlPacketType() {
    }
}
