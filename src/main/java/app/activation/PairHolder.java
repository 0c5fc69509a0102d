package app.activation;

public final class PairHolder extends Outcome {
    /**
     * Two stateless instances that differ only by identity.
     */
    public static final PairHolder first = new PairHolder();
    public static final PairHolder second = new PairHolder();
}
