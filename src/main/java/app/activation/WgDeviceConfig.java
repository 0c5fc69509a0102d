/*
 * Holds the settings for one WireGuard device as plain final fields: the tunnel address, the
 * server's key and port, the first host of the network (the DNS server), MTU and keepalive.
 */
package app.activation;

import keys.PrivateKeyHandle;

public final class WgDeviceConfig {
    public final byte[] address;
    public final PrivateKeyHandle nodePublicKey;
    public final int port;
    public final byte[] firstHost;
    public final int mtu;
    public final int keepalive;

    public WgDeviceConfig(byte[] address, PrivateKeyHandle nodePublicKey, int port, byte[] firstHost, int mtu, int keepalive) {
        this.address = address;
        this.nodePublicKey = nodePublicKey;
        this.port = port;
        this.firstHost = firstHost;
        this.mtu = mtu;
        this.keepalive = keepalive;
    }

    @Override
    public final String toString() {
        // Returns a fixed name so the address arrays never end up in logs or string output.
        return "WgDeviceConfig";
    }
}
