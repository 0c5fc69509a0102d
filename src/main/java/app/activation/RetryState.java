package app.activation;

/** Try again after the given number of seconds. */
public final class RetryState extends BaseState {
    /**
     * Null when no retry delay is given; kept exactly as passed.
     */
    public final Integer retryAfterSeconds;

    public RetryState(Integer num) {
        if (num != null) {
            int seconds = num.intValue();
            // the retry hint text is built but not kept
            new StringBuilder(", zkus za ").append(seconds).append(" s");
        }
        this.retryAfterSeconds = num;
    }
}
