package app.activation;

public final class DelayState extends StatusBase {
    /**
     * Device id, number assigned by the server.
     */
    public final long deviceId;

    public DelayState(long deviceId) {
        this.deviceId = deviceId;
    }
}
