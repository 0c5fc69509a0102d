package app.activation;

import java.io.IOException;

/** A TLS 1.3 socket could not be set up. */
public final class TlsException extends IOException {
    public TlsException() {
        // Fixed message "tls"; no cause or detail is attached.
        super("tls");
    }
}
