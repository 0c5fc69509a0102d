package app.activation;

import app.compat.TunnelHelpers;

/**
 * Holds one BaseState, set once at construction.
 */
public final class RegisterResult extends TunnelHelpers {
    public final BaseState result;

    public RegisterResult(BaseState result) {
        super();
        g0.x_2.l(result, "result");
        this.result = result;
    }
}
