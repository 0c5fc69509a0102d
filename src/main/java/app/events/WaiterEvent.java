/*
 * Wraps a single waiter reference in a final field and prints it as WaiterEB(waiter).
 */
package app.events;

import coroutines.core.t1;

public final class WaiterEvent {
    public final t1 waiter;

    public WaiterEvent(t1 waiter) {
        this.waiter = waiter;
    }

    @Override
    public final String toString() {
        return "WaiterEB(" + this.waiter + ")";
    }
}
