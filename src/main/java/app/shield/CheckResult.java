/*
 * Holds a nullable Boolean grant result and a message text, built from a ConsentStep.
 */
package app.shield;

public final class CheckResult {
    public final Boolean granted;

    public final String message;

    public CheckResult(ConsentStep step, Boolean granted, String message) {
        this.granted = granted;
        this.message = message;
    }
}
