/*
 * TunnelHelpers subtype that carries an ErrorReason, fixed at construction.
 */
package app.activation;

import app.compat.TunnelHelpers;

public final class ParseFailure extends TunnelHelpers {
    public final ErrorReason reason;

    public ParseFailure(ErrorReason reason) {
        this.reason = reason;
    }
}
