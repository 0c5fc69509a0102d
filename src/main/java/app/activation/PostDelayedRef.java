/*
 * Adapts a StatusTextView's postDelayed to Function2 for RunnableScheduler.
 */
package app.activation;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Bound reference to View.postDelayed(Runnable, long) of a StatusTextView.
public final class PostDelayedRef extends FunctionReferenceImpl implements Function2 {
    public PostDelayedRef(int arity, Object receiver, String name, String signature) {
        super(arity, receiver, StatusTextView.class, name, signature, 0);
    }

    @Override
    public final Object invoke(Object runnable, Object delay) {
        // The delay arrives boxed and is read as milliseconds.
        long delayMillis = ((Number) delay).longValue();
        ((StatusTextView) this.receiver).postDelayed((Runnable) runnable, delayMillis);
        // The boolean from postDelayed is dropped; callers only get Unit.
        return Unit.INSTANCE;
    }
}
