/*
 * Declares five plain enum constants with no fields or behaviour.
 */
package app.activation;

public enum ActivationAction {
    CODE,
    ACTIVATE,
    CANCEL,
    FORGET,
    NEW_KEY
}
