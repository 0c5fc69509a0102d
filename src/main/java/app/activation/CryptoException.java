/*
 * A checked exception whose message is the name of its CryptoError.
 */
package app.activation;

public final class CryptoException extends Exception {
    public final CryptoError error;

    public CryptoException(CryptoError error) {
        super(error.name());
        this.error = error;
    }
}
