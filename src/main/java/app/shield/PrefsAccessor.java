package app.shield;

import android.content.SharedPreferences;

import coroutines.core.x_2;

/**
 * Mode 0 writes a boolean into a SharedPreferences.Editor without committing it. Any other mode
 * reads one from SharedPreferences, with the second argument as the default.
 */
public final class PrefsAccessor extends z.i_2 implements y.p_2 {
    public final int mode;
    public final Object target;

    public PrefsAccessor(int mode, Object target) {
        super(2);
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object j(Object keyArg, Object valueArg) {
        switch (this.mode) {
            case 0: {
                // A non-String key or a non-Boolean value fails the cast with ClassCastException.
                String key = (String) keyArg;
                boolean value = ((Boolean) valueArg).booleanValue();
                x_2.l(key, "key");
                ((SharedPreferences.Editor) this.target).putBoolean(key, value);
                return n.i_2.a;
            }
            default: {
                String key = (String) keyArg;
                boolean defaultValue = ((Boolean) valueArg).booleanValue();
                x_2.l(key, "key");
                return Boolean.valueOf(((SharedPreferences) this.target).getBoolean(key, defaultValue));
            }
        }
    }
}
