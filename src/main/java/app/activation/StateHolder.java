/*
 * Holds one shared current value in a static AtomicReference that starts as null.
 */
package app.activation;

import java.util.concurrent.atomic.AtomicReference;

public final class StateHolder {
    public static final AtomicReference current = new AtomicReference(null);
    public static final StateHolder INSTANCE = new StateHolder();
}
