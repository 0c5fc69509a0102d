/*
 * One Function1 class serves several small callbacks and picks its behaviour from the id given at
 * construction. Ids 0 to 2 turn a state into display text through ActivationMessages.messageFor,
 * and id 0 adds a failure prefix. Id 4 returns a throwable's cause, which DeviceApi uses to walk
 * cause chains. Id 6 renders a number's low byte as an unsigned decimal.
 */
package app.activation;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class MessageFormatter extends Lambda implements Function1 {
    public static final MessageFormatter ACTIVATE_PREFIX = new MessageFormatter(0);
    public static final MessageFormatter NEW_KEY_TEXT = new MessageFormatter(1);
    public static final MessageFormatter FORGET_TEXT = new MessageFormatter(2);
    public static final MessageFormatter ERROR_TEXT = new MessageFormatter(3);
    public static final MessageFormatter CAUSE = new MessageFormatter(4);
    public static final MessageFormatter UNSIGNED_BYTE = new MessageFormatter(6);
    /**
     * Fixed at construction; every call dispatches on it.
     */
    public final int id;

    public MessageFormatter(int id) {
        super(1);
        this.id = id;
    }

    /**
     * A null state gives null for every id, and ids 0 to 2 also return null when messageFor has no
     * text.
     */
    public final String describe(BaseState baseState) {
        switch (this.id) {
            case 0:
                if (baseState == null) {
                    return null;
                }
                String messageFor = ActivationMessages.messageFor(baseState);
                if (messageFor != null) {
                    return "Aktivace se nepovedla: ".concat(messageFor);
                }
                return null;
            case 1:
                if (baseState != null) {
                    return ActivationMessages.messageFor(baseState);
                }
                return null;
            case 2:
                if (baseState != null) {
                    return ActivationMessages.messageFor(baseState);
                }
                return null;
            default:
                return null;
        }
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.id) {
            case 0:
                return describe((BaseState) obj);
            case 1:
                return describe((BaseState) obj);
            case 2:
                return describe((BaseState) obj);
            case 3:
                return describe((BaseState) obj);
            case 4:
                // Returns null at the end of the chain, which ends a generateSequence walk.
                Throwable error = (Throwable) obj;
                Intrinsics.checkNotNullParameter(error, "it");
                return error.getCause();
            case 5:
                Intrinsics.checkNotNullParameter((String) obj, "it");
                return Unit.INSTANCE;
            default:
                // Masking with 255 maps the byte range -128..127 to 0..255, so a byte of -1 prints
                // as "255".
                return String.valueOf(((Number) obj).byteValue() & 255);
        }
    }
}
