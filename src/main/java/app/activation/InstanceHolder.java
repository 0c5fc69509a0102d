/*
 * Outcome subtype whose one shared instance, notRegistered, carries no data.
 */
package app.activation;

public final class InstanceHolder extends Outcome {
    public static final InstanceHolder notRegistered = new InstanceHolder();
}
