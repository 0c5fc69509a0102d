package app.activation;

public final class CodeError extends ErrorBase {
    public final Integer retryAfterSeconds;

    public CodeError(Integer retryAfterSeconds) {
        // Kept as given, including null when no delay was supplied.
        this.retryAfterSeconds = retryAfterSeconds;
    }
}
