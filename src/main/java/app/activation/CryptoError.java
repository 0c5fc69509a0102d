/*
 * Failure kinds that a CryptoException carries and uses as its message.
 */
package app.activation;

public enum CryptoError {
    KEY_MISSING,
    SEAL_FAILED,
    OPEN_FAILED,
}
