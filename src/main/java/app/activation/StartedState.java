/*
 * Singleton tunnel outcome with no data, printed as Started.
 */
package app.activation;

public final class StartedState extends TunnelResult {
    public static final StartedState INSTANCE = new StartedState();

    @Override
    public final String toString() {
        return "Started";
    }
}
