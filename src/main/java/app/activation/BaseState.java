package app.activation;

/** Common base of states. */
public abstract class BaseState {
    @Override
    public final String toString() {
        // This is final, so subclasses such as RetryState print only their simple name, without
        // fields.
        return getClass().getSimpleName();
    }
}
