package parsing;

import java.util.List;
import java.util.Map;

import app.activation.DeviceConfig;
import app.activation.LongValue;
import app.compat.TunnelHelpers;

/** Reads the numbers of a registration and builds its DeviceConfig. */
public final class ConfigParser {
    /** The number stored under key, or null when it is missing or not a number. */
    public static Long getLong(Map json, String key) {
        Object value = json.get(key);
        return value instanceof LongValue ? ((LongValue) value).value : null;
    }

    /**
     * Null when a number does not fit its int field or when the tunnel could not be built from
     * the values (address, prefix, node key, port, MTU or keepalive out of range).
     */
    public static DeviceConfig create(long deviceId, String address, long prefix, String nodePublicKey, long port, List dns, long mtu, long keepalive) {
        if (Math.max(Math.max(prefix, port), Math.max(mtu, keepalive)) > Integer.MAX_VALUE) {
            return null;
        }
        DeviceConfig config = new DeviceConfig(deviceId, address, (int) prefix, nodePublicKey, (int) port, dns, (int) mtu, (int) keepalive);
        return TunnelHelpers.toWireConfig(config) != null ? config : null;
    }
}
