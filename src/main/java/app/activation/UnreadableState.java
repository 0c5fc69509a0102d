/*
 * Records which KeyFailure made the key unreadable; the constructor rejects a null reason, and
 * toString prints Unreadable(REASON).
 */
package app.activation;

import kotlin.jvm.internal.Intrinsics;

/** The key could not be read. */
public final class UnreadableState extends DeviceKeyStoreState {
    public final KeyFailure reason;

    public UnreadableState(KeyFailure keyFailure) {
        Intrinsics.checkNotNullParameter(keyFailure, "reason");
        this.reason = keyFailure;
    }

    @Override
    public final String toString() {
        return "Unreadable(" + this.reason + ")";
    }
}
