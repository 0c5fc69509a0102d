package app.activation;

public final class CodeError extends ErrorBase {
    public final Integer retryAfterSeconds;

    public CodeError(Integer num) {
        if (num != null) {
            int seconds = num.intValue();
            // the retry hint text is built but never used
            new StringBuilder(", zkus za ").append(seconds).append(" s");
        }
        // Kept as given, including null when no delay was supplied.
        this.retryAfterSeconds = num;
    }
}
