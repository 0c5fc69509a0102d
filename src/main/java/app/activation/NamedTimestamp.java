package app.activation;

/**
 * Pairs a name with a timestamp.
 */
public final class NamedTimestamp extends Outcome {
    public final String name;
    public final long timestamp;

    public NamedTimestamp(String name, long timestamp) {
        this.name = name;
        this.timestamp = timestamp;
    }
}
