/*
 * Holds the settings for one WireGuard device as plain final fields, including the private and
 * preshared key bytes.
 */
package app.activation;

import keys.WgKey;

public final class WgDeviceConfig {
    public final byte[] privateKey;
    public final WgKey peers;
    public final int listenPort;
    public final byte[] presharedKey;
    public final int mtu;
    public final int keepalive;

    public WgDeviceConfig(byte[] privateKey, WgKey peers, int listenPort, byte[] presharedKey, int mtu, int keepalive) {
        this.privateKey = privateKey;
        this.peers = peers;
        this.listenPort = listenPort;
        this.presharedKey = presharedKey;
        this.mtu = mtu;
        this.keepalive = keepalive;
    }

    @Override
    public final String toString() {
        // Returns a fixed name so the key arrays never end up in logs or string output.
        return "WgDeviceConfig";
    }
}
