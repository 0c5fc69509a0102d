/*
 * Four symbols that ShieldIconView can draw inside the shield.
 */
package app.shield;

public enum ShieldSymbol {
    PHONE,
    CHECK,
    DOTS,
    EXCLAMATION;
}
