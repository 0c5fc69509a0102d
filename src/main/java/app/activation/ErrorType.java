/*
 * Lists error outcomes as singleton instances, each built once in the static initializer and
 * holding no data. equals is not overridden, so a constant is recognised by reference with ==.
 * Because ErrorType extends ErrorBase, these constants share a supertype with data-carrying errors
 * such as CodeError, ConfigResult and EmptyError. A caller can test the constants by identity and
 * use instanceof for the rest. toString is also not overridden, so printing a constant gives only
 * the default Object form, not its field name.
 */
package app.activation;

public final class ErrorType extends ErrorBase {
    public static final ErrorType DELETED;
    public static final ErrorType NETWORK_ERROR;
    public static final ErrorType REGISTRATION_CLOSED;
    public static final ErrorType PIN_MISMATCH;
    public static final ErrorType TLS13_UNSUPPORTED;
    public static final ErrorType BAD_STATUS;
    public static final ErrorType BAD_RESPONSE;
    public static final ErrorType NOT_CONFIGURED;
    public static final ErrorType KEY_MISSING;
    public static final ErrorType DEVICE_ALREADY_REGISTERED;
    public static final ErrorType KEY_CHANGED;
    public static final ErrorType FORGOTTEN;
    public static final ErrorType RACE;
    public static final ErrorType PENDING_OTHER_KEY;
    public static final ErrorType SAVE_FAILED;
    public static final ErrorType SAVE_REJECTED;
    public static final ErrorType RENAME_FAILED;
    public static final ErrorType LOCAL_CLEAR_FAILED;
    public static final ErrorType SEAL_FAILED;
    public static final ErrorType ALREADY_ACTIVE;
    public static final ErrorType UNSUPPORTED_VERSION;
    public static final ErrorType CANCEL_TOO_EARLY;
    public static final ErrorType IDLE;
    public static final ErrorType KEY_REPLACED;
    public static final ErrorType CODE_EMPTY;
    public static final ErrorType CODE_INVALID;
    public static final ErrorType CODE_USED;
    public static final ErrorType CODE_EXPIRED;
    public static final ErrorType CODE_REVOKED;

    static {
        // The order of construction carries no meaning, since no ordinal or name is stored. The
        // fields are final, so adding a constant needs both a declaration and an assignment in
        // this block.
        DELETED = new ErrorType();
        FORGOTTEN = new ErrorType();
        IDLE = new ErrorType();
        KEY_REPLACED = new ErrorType();
        CODE_EMPTY = new ErrorType();
        CODE_INVALID = new ErrorType();
        CODE_USED = new ErrorType();
        CODE_EXPIRED = new ErrorType();
        CODE_REVOKED = new ErrorType();
        NETWORK_ERROR = new ErrorType();
        REGISTRATION_CLOSED = new ErrorType();
        PIN_MISMATCH = new ErrorType();
        TLS13_UNSUPPORTED = new ErrorType();
        BAD_STATUS = new ErrorType();
        BAD_RESPONSE = new ErrorType();
        NOT_CONFIGURED = new ErrorType();
        KEY_MISSING = new ErrorType();
        DEVICE_ALREADY_REGISTERED = new ErrorType();
        KEY_CHANGED = new ErrorType();
        RACE = new ErrorType();
        PENDING_OTHER_KEY = new ErrorType();
        SAVE_FAILED = new ErrorType();
        SAVE_REJECTED = new ErrorType();
        RENAME_FAILED = new ErrorType();
        LOCAL_CLEAR_FAILED = new ErrorType();
        SEAL_FAILED = new ErrorType();
        ALREADY_ACTIVE = new ErrorType();
        UNSUPPORTED_VERSION = new ErrorType();
        CANCEL_TOO_EARLY = new ErrorType();
    }
}
