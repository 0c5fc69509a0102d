/*
 * IOException subtype that carries only a message, for errors about key files.
 */
package app.activation;

import java.io.IOException;

public final class KeyFileException extends IOException {
    public KeyFileException(String message) {
        super(message);
    }
}
