/*
 * Outcome variant whose two final fields are set only by the constructor, so an instance never
 * changes after creation.
 */
package app.activation;

/**
 * Pairs a key with a timestamp.
 */
public final class NamedTimestamp extends Outcome {
    public final String devicePublicKey;
    public final long sentElapsed;

    public NamedTimestamp(String devicePublicKey, long sentElapsed) {
        this.devicePublicKey = devicePublicKey;
        this.sentElapsed = sentElapsed;
    }
}
