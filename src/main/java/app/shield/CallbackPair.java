/*
 * Pairs two no-argument Kotlin callbacks and keeps them, as they were passed, in the public final
 * fields first and second.
 */
package app.shield;

import kotlin.jvm.functions.Function0;

public final class CallbackPair {
    public final Function0 first;

    public final Function0 second;

    public CallbackPair(Function0 first, Function0 second, int variant) {
        if (variant != 1) {
            this.first = first;
            this.second = second;
            return;
        }
        this.first = first;
        this.second = second;
    }
}
