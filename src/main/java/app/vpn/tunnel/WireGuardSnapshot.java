package app.vpn.tunnel;

/**
 * Snímek stavu spojení WireGuardu.
 */
public final class WireGuardSnapshot {

    /** odeslané bajty */
    public long txBytes;

    /** přijaté bajty */
    public long rxBytes;

    /** text stavu (např. „vypnuto", „běží", „čeká na server") */
    public final String state;

    /** čas posledního handshaku v epoch sekundách */
    public final long lastHandshakeEpochSec;

    /** čas začátku aktuálního pokusu, vyplněn jen ve stavu „běží" */
    public final long startedEpochSec;

    /** čas naplánovaného dalšího pokusu, vyplněn jen ve stavu „čeká na server" */
    public final long retryAtEpochSec;

    /**
     * txBytes and rxBytes are set after construction and left out of equals, hashCode
     * and toString, so snapshots differing only in counters compare equal.
     */
    public WireGuardSnapshot(String state, long lastHandshakeEpochSec, long startedEpochSec, long retryAtEpochSec) {
        this.state = state;
        this.lastHandshakeEpochSec = lastHandshakeEpochSec;
        this.startedEpochSec = startedEpochSec;
        this.retryAtEpochSec = retryAtEpochSec;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WireGuardSnapshot)) {
            return false;
        }
        WireGuardSnapshot other = (WireGuardSnapshot) o;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(state, other.state)) {
            return false;
        }
        if (lastHandshakeEpochSec != other.lastHandshakeEpochSec) {
            return false;
        }
        if (startedEpochSec != other.startedEpochSec) {
            return false;
        }
        return retryAtEpochSec == other.retryAtEpochSec;
    }

    @Override
    public final int hashCode() {
        // state must not be null here or hashCode throws. Fields are folded in equals order; with
        // state hash h and all times 0 the result is h*29791.
        int result = state.hashCode() * 31;
        result = (Long.hashCode(lastHandshakeEpochSec) + result) * 31;
        result = (Long.hashCode(startedEpochSec) + result) * 31;
        return Long.hashCode(retryAtEpochSec) + result;
    }

    @Override
    public final String toString() {
        return "WgSnapshot(state=" + state + ", lastHandshakeEpochSec=" + lastHandshakeEpochSec
                + ", startedEpochSec=" + startedEpochSec + ", retryAtEpochSec=" + retryAtEpochSec + ")";
    }
}
