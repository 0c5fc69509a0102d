/*
 * Shared singleton Poller result with no data, printed as Retry.
 */
package app.vpn.tunnel;

/**
 * Výsledek „zkus znovu".
 */
public final class RetryOutcome extends Poller {

    public static final RetryOutcome INSTANCE = new RetryOutcome();

    @Override
    public final String toString() {
        return "Retry";
    }
}
