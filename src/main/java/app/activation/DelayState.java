package app.activation;

public final class DelayState extends StatusBase {
    /**
     * Delay value, unit set by the caller.
     */
    public final long delay;

    public DelayState(long delay) {
        this.delay = delay;
    }
}
