/*
 * ParseValue variant holding a list of values, stored as the given ArrayList.
 */
package app.activation;

import java.util.ArrayList;
import java.util.List;

public final class ListValue extends ParseValue {
    public final List values;

    public ListValue(ArrayList values) {
        this.values = values;
    }
}
