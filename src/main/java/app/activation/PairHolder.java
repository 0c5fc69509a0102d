/*
 * Outcome subtype with two shared, field-less instances told apart by reference.
 */
package app.activation;

public final class PairHolder extends Outcome {
    public static final PairHolder storageUnavailable = new PairHolder();
    public static final PairHolder unreadable = new PairHolder();
}
