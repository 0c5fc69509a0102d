/*
 * Two channel kinds, CONTROL and DATA, with no behaviour here.
 */
package app.vpn.tunnel;

public enum ChannelType {
    CONTROL,
    DATA
}
