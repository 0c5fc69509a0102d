package app.activation;

import coroutines.core.Checks;

/** The key could not be read. */
public final class UnreadableState extends DeviceKeyStoreState {
    public final KeyFailure reason;

    public UnreadableState(KeyFailure keyFailure) {
        // Rejects null, so reason and toString always name a concrete failure.
        Checks.requireNotNull(keyFailure, "reason");
        this.reason = keyFailure;
    }

    @Override
    public final String toString() {
        return "Unreadable(" + this.reason + ")";
    }
}
