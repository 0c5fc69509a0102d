/*
 * ValueBase variant carrying an ErrorReason; toString prints it as Unreadable with the reason in
 * parentheses.
 */
package app.activation;

public final class UnreadableResult extends ValueBase {
    public final ErrorReason reason;

    public UnreadableResult(ErrorReason reason) {
        this.reason = reason;
    }

    @Override
    public final String toString() {
        return "Unreadable(" + this.reason + ")";
    }
}
