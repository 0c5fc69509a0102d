/*
 * Holds one BaseState as a TunnelHelpers subtype; the constructor throws if that state is null.
 */
package app.activation;

import app.compat.TunnelHelpers;
import kotlin.jvm.internal.Intrinsics;

public final class RegisterResult extends TunnelHelpers {
    public final BaseState result;

    public RegisterResult(BaseState result) {
        super();
        Intrinsics.checkNotNullParameter(result, "result");
        this.result = result;
    }
}
