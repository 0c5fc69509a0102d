/*
 * ParseValue variant that holds one parsed long integer.
 */
package app.activation;

public final class LongValue extends ParseValue {
    public final long value;

    public LongValue(long value) {
        this.value = value;
    }
}
