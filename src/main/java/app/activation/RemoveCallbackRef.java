/*
 * Adapts a StatusTextView's removeCallbacks to Function1 for RunnableScheduler.
 */
package app.activation;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Bound reference to View.removeCallbacks(Runnable) of a StatusTextView.
public final class RemoveCallbackRef extends FunctionReferenceImpl implements Function1 {
    public RemoveCallbackRef(int arity, Object receiver, String name, String signature) {
        super(arity, receiver, StatusTextView.class, name, signature, 0);
    }

    @Override
    public final Object invoke(Object runnable) {
        ((StatusTextView) this.receiver).removeCallbacks((Runnable) runnable);
        // The boolean result is dropped; Unit is returned.
        return Unit.INSTANCE;
    }
}
