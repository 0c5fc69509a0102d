package app.activation;

/**
 * Holds IV bytes and ciphertext bytes together; both arrays are stored as passed.
 */
public final class SealedPair {
    public final byte[] iv;
    public final byte[] ciphertext;

    public SealedPair(byte[] iv, byte[] ciphertext) {
        this.iv = iv;
        this.ciphertext = ciphertext;
    }
}
