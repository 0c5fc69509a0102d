package app.activation;

import app.compat.TunnelHelpers;

/** Any HTTP answer the server gave, whatever its status. */
public final class ErrorResult extends TunnelHelpers {
    public final HttpResponse response;

    public ErrorResult(HttpResponse response) {
        this.response = response;
    }
}
