/*
 * Three actions, each holding a fixed Czech button text in label.
 */
package app.shield;

public enum ShieldAction {
    RETRY("Zkusit znovu"),
    SWITCH_TO_LOCAL("P\u0159epnout na lok\u00e1ln\u00ed ochranu"),
    START("Spustit");

    public final String label;

    ShieldAction(String label) {
        this.label = label;
    }
}
