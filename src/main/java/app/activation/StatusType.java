/*
 * Status values held as shared field-less singletons under StatusBase and compared by reference.
 * DelayState is the StatusBase variant that also carries a device id.
 */
package app.activation;

public final class StatusType extends StatusBase {
    public static final StatusType notRegistered;
    public static final StatusType pending;
    public static final StatusType keyMismatch;
    public static final StatusType storageUnavailable;
    public static final StatusType unreadable;

    static {
        notRegistered = new StatusType();
        pending = new StatusType();
        keyMismatch = new StatusType();
        storageUnavailable = new StatusType();
        unreadable = new StatusType();
    }
}
