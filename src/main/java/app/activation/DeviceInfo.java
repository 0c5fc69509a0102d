package app.activation;

/** The phone's build fields sent once at activation; DeviceApi drops each field that fails its check. */
public final class DeviceInfo {
    public final String manufacturer;
    public final String model;
    public final String androidRelease;
    public final Long androidSdk;
    public final Long appVersionCode;

    public DeviceInfo(String manufacturer, String model, String androidRelease, Long androidSdk, Long appVersionCode) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.androidRelease = androidRelease;
        this.androidSdk = androidSdk;
        this.appVersionCode = appVersionCode;
    }
}
