/*
 * Shared singleton Poller result with no data, printed as None.
 */
package app.vpn.tunnel;

/** Výsledek „nic". */
public final class NoneOutcome extends Poller {

    public static final NoneOutcome INSTANCE = new NoneOutcome();

    @Override
    public final String toString() {
        return "None";
    }
}
