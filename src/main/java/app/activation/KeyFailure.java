package app.activation;

/** Why the device key could not be used. */
public enum KeyFailure implements ErrorReason {
    /**
     * Declaration order sets each constant's ordinal, which reordering would change.
     */
    KEY_MISSING,
    DECRYPT_FAILED,
    BAD_FILE,
    STORE_FAILED,
    KEY_LOST,
    NO_KEY
}
