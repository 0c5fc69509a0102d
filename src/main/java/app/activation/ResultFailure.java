/*
 * Outcome subtype that wraps a KeyPairSource in its final field registration.
 */
package app.activation;

import app.timer.KeyPairSource;

public final class ResultFailure extends Outcome {
    /**
     * Registration carrying its KeyPairSource.
     */
    public final KeyPairSource registration;

    public ResultFailure(KeyPairSource keyPairSource) {
        this.registration = keyPairSource;
    }
}
