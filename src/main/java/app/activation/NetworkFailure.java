/*
 * An IOException with a message, which DeviceApi maps to BAD_RESPONSE.
 */
package app.activation;

import java.io.IOException;

public final class NetworkFailure extends IOException {
    public NetworkFailure(String message) {
        super(message);
    }
}
