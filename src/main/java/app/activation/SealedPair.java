package app.activation;

/**
 * Holds key bytes and IV bytes together; both arrays are stored as passed.
 */
public final class SealedPair {
    public final byte[] keyData;
    public final byte[] ivData;

    public SealedPair(byte[] keyData, byte[] ivData) {
        this.keyData = keyData;
        this.ivData = ivData;
    }
}
