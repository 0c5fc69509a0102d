/*
 * Lists three outcomes of a save: NOTHING, SAVE_FAILED and RESTART.
 */
package app.shield;

public enum SaveOutcome {
    NOTHING,
    SAVE_FAILED,
    RESTART;

    private SaveOutcome() {
    }
}
