/*
 * A bound function reference that turns a BaseState into a message. A null state gives a fixed
 * prompt, and any other state goes to the static ActivationMessages.messageFor. The bound receiver
 * is cast and null-checked through getClass but is not otherwise used.
 */
package app.activation;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** Function reference bound to an ActivationMessages instance, turning a state into its message. */
public final class DisableMessageFn extends FunctionReferenceImpl implements Function1 {
    public DisableMessageFn(int arity, Object boundReceiver, Class ownerClass, String name, String descriptor) {
        super(arity, boundReceiver, ownerClass, name, descriptor, 0);
    }

    @Override
    public final Object invoke(Object p1) {
        BaseState state = (BaseState) p1;
        ActivationMessages self = (ActivationMessages) this.receiver;
        if (state == null) {
            self.getClass();
            return "Před zrušením aktivace přepněte ochranu na „Lokální ochrana“.";
        }
        self.getClass();
        return ActivationMessages.messageFor(state);
    }
}
