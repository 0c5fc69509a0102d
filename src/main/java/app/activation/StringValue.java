/*
 * ParseValue variant that holds one string, fixed at construction.
 */
package app.activation;

public final class StringValue extends ParseValue {
    public final String value;

    public StringValue(String value) {
        this.value = value;
    }
}
