package app.timer;

import android.content.SharedPreferences;

import java.io.FileInputStream;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Kind 0 stores a mode name (null removes it) in the "liberty_debug_mode" preferences and answers
 * whether the write reached storage. Kind 1 reads from a stream into the given buffer and answers
 * the count, -1 at the end.
 */
public final class ActionHandler extends Lambda implements Function1 {
    public final int kind;
    public final Object target;

    public ActionHandler(int kind, Object target) {
        super(1);
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (this.kind) {
            case 0:
                return ((SharedPreferences) this.target).edit().putString("mode", (String) arg).commit();
            default:
                try {
                    return ((FileInputStream) this.target).read((byte[]) arg);
                } catch (Throwable thrown) {
                    // An IOException reaches the reader loop unwrapped, as the read threw it.
                    throw sneakyThrow(thrown);
                }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
