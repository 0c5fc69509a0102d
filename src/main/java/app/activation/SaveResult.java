/*
 * Lists three outcomes of a save: saved, unconfirmed or failed.
 */
package app.activation;

public enum SaveResult {
    SAVED,
    UNCONFIRMED,
    FAILED
}
