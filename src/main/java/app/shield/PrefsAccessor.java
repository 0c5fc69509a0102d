/*
 * Provides a two-argument boolean preference accessor whose behaviour depends on mode. Mode 0
 * writes into a SharedPreferences.Editor, and any other mode reads from a SharedPreferences.
 */
package app.shield;

import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PrefsAccessor extends Lambda implements Function2 {
    public final int mode;
    /**
     * Must be an Editor in mode 0 and a SharedPreferences otherwise; a mismatch fails with
     * ClassCastException when invoke runs.
     */
    public final Object target;

    public PrefsAccessor(int mode, Object target) {
        super(2);
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object invoke(Object keyArg, Object valueArg) {
        switch (this.mode) {
            case 0: {
                String key = (String) keyArg;
                // The value must be a non-null Boolean, because unboxing null throws.
                boolean value = ((Boolean) valueArg).booleanValue();
                Intrinsics.checkNotNullParameter(key, "key");
                ((SharedPreferences.Editor) this.target).putBoolean(key, value);
                // This only stages the change; the caller still has to apply or commit the editor.
                return Unit.INSTANCE;
            }
            default: {
                String key = (String) keyArg;
                boolean defaultValue = ((Boolean) valueArg).booleanValue();
                Intrinsics.checkNotNullParameter(key, "key");
                // Returns the stored value, or defaultValue when the key was never written.
                return Boolean.valueOf(((SharedPreferences) this.target).getBoolean(key, defaultValue));
            }
        }
    }
}
