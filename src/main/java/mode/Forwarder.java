package mode;

/**
 * What the last mode choice did to the stored mode: nothing, a write that failed, or a stored
 * mode. The launcher keeps it across recreation by name.
 */
public enum Forwarder {
    NONE,
    FAILED,
    STORED
}
