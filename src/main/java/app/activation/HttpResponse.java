package app.activation;

/** Status, Retry-After header (null when absent) and body of one answer. */
public final class HttpResponse {
    public final int status;
    public final String retryAfter;
    public final byte[] body;

    public HttpResponse(int status, String retryAfter, byte[] body) {
        this.status = status;
        this.retryAfter = retryAfter;
        this.body = body;
    }
}
