/*
 * ValueBase variant that wraps an arbitrary object, fixed at construction.
 */
package app.activation;

public final class ObjectValue extends ValueBase {
    public final Object value;

    public ObjectValue(Object value) {
        this.value = value;
    }
}
