/*
 * Wraps a DeviceConfig as a result within the ErrorBase hierarchy.
 */
package app.activation;

public final class ConfigResult extends ErrorBase {
    public final DeviceConfig config;

    public ConfigResult(DeviceConfig config) {
        this.config = config;
    }
}
