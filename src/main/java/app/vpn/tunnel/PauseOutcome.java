/*
 * Poller result carrying a delay in milliseconds; toString shows it, so a delay of 500 prints as
 * Pause(500).
 */
package app.vpn.tunnel;

/**
 * Výsledek „počkej".
 */
public final class PauseOutcome extends Poller {

    /** pauza v ms */
    public final long delayMillis;

    public PauseOutcome(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    @Override
    public final String toString() {
        return "Pause(" + delayMillis + ")";
    }
}
