/*
 * Adapts a StatusTextView's removeCallbacks to Function for RunnableScheduler.
 */
package app.activation;

import functions.Function;
import lang.Unit;
import runtime.MethodRef;

// Bound reference to View.removeCallbacks(Runnable) of a StatusTextView.
public final class RemoveCallbackRef extends MethodRef implements Function {
    public RemoveCallbackRef(int arity, Object receiver, String name, String signature) {
        super(arity, receiver, name, signature);
    }

    @Override
    public final Object invoke(Object runnable) {
        ((StatusTextView) this.receiver).removeCallbacks((Runnable) runnable);
        // The boolean result is dropped; Unit is returned.
        return Unit.INSTANCE;
    }
}
