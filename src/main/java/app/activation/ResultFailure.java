package app.activation;

import app.timer.KeyPairSource;

public final class ResultFailure extends Outcome {
    /**
     * Failure carrying its KeyPairSource.
     */
    public final KeyPairSource failure;

    public ResultFailure(KeyPairSource keyPairSource) {
        this.failure = keyPairSource;
    }
}
