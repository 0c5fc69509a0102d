/*
 * Holds one device's tunnel settings in final fields set once by the constructor. ALLOWED_KEYS
 * names the eight settings in snake_case, one per constructor parameter.
 */
package app.activation;

import java.util.List;
import java.util.Set;
import kotlin.collections.SetsKt;

public final class DeviceConfig {
    public static final Set ALLOWED_KEYS = SetsKt.setOf(new String[]{"device_id", "address", "prefix", "node_public_key", "port", "dns", "mtu", "keepalive"});
    public final String address;
    public final long deviceId;
    public final List dns;
    public final int keepalive;
    public final int mtu;
    public final String nodePublicKey;
    public final int port;
    public final int prefix;

    public DeviceConfig(long deviceId, String address, int prefix, String nodePublicKey, int port, List dns, int mtu, int keepalive) {
        this.deviceId = deviceId;
        this.address = address;
        this.prefix = prefix;
        this.nodePublicKey = nodePublicKey;
        this.port = port;
        this.dns = dns;
        this.mtu = mtu;
        this.keepalive = keepalive;
    }

    /**
     * Prints only deviceId, so address, node key, DNS and the other settings never appear in
     * string output.
     */
    @Override
    public final String toString() {
        return "DeviceConfig(deviceId=" + this.deviceId + ")";
    }
}
