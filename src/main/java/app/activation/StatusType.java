package app.activation;

/**
 * Five stateless constants, told apart only by identity.
 */
public final class StatusType extends StatusBase {
    public static final StatusType status1;
    public static final StatusType status2;
    public static final StatusType status3;
    public static final StatusType status4;
    public static final StatusType status5;

    static {
        status1 = new StatusType();
        status2 = new StatusType();
        status3 = new StatusType();
        status4 = new StatusType();
        status5 = new StatusType();
    }
}
