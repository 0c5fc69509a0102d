/*
 * Holds two parallel arrays of equal length, values and their SlotElement handles, both sized at
 * construction and starting all null.
 */
package heap;

import context.ExecutionContext;
import coroutines.core.SlotElement;

public final class SlotArrays {
    public final Object[] values;

    public final SlotElement[] handles;

    public SlotArrays(ExecutionContext context, int size) {
        this.values = new Object[size];

        this.handles = new SlotElement[size];
    }
}
