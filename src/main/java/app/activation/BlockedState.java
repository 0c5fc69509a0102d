/*
 * A tunnel outcome carrying a required, non-null reason text, printed as Blocked(reason).
 */
package app.activation;

import kotlin.jvm.internal.Intrinsics;

public final class BlockedState extends TunnelResult {
    public final String reason;

    public BlockedState(String reason) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.reason = reason;
    }

    @Override
    public final String toString() {
        return "Blocked(" + this.reason + ")";
    }
}
