package app.activation;

import app.compat.TunnelHelpers;

/** Any HTTP answer the server gave, whatever its status. */
public final class ErrorResult extends TunnelHelpers {
    public final HttpResponse error;

    public ErrorResult(HttpResponse error) {
        this.error = error;
    }
}
