package app.activation;

/** Try again after the given number of seconds. */
public final class RetryState extends BaseState {
    /**
     * Null when no retry delay is given; kept exactly as passed.
     */
    public final Integer retryAfterSeconds;

    public RetryState(Integer retryAfterSeconds) {
        this.retryAfterSeconds = retryAfterSeconds;
    }
}
