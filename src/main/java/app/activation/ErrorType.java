package app.activation;

/**
 * Each constant is a separate stateless instance, so constants are told apart only by identity.
 */
public final class ErrorType extends ErrorBase {
    public static final ErrorType kind1;
    public static final ErrorType kind10;
    public static final ErrorType kind11;
    public static final ErrorType kind12;
    public static final ErrorType kind13;
    public static final ErrorType kind14;
    public static final ErrorType kind15;
    public static final ErrorType kind16;
    public static final ErrorType kind17;
    public static final ErrorType kind18;
    public static final ErrorType kind19;
    public static final ErrorType kind2;
    public static final ErrorType kind20;
    public static final ErrorType kind21;
    public static final ErrorType kind22;
    public static final ErrorType kind23;
    public static final ErrorType kind24;
    public static final ErrorType kind25;
    public static final ErrorType kind26;
    public static final ErrorType kind27;
    public static final ErrorType kind28;
    public static final ErrorType kind29;
    public static final ErrorType kind3;
    public static final ErrorType kind4;
    public static final ErrorType kind5;
    public static final ErrorType kind6;
    public static final ErrorType kind7;
    public static final ErrorType kind8;
    public static final ErrorType kind9;

    static {
        kind1 = new ErrorType();
        kind2 = new ErrorType();
        kind3 = new ErrorType();
        kind4 = new ErrorType();
        kind5 = new ErrorType();
        kind6 = new ErrorType();
        kind7 = new ErrorType();
        kind8 = new ErrorType();
        kind9 = new ErrorType();
        kind10 = new ErrorType();
        kind11 = new ErrorType();
        kind12 = new ErrorType();
        kind13 = new ErrorType();
        kind14 = new ErrorType();
        kind15 = new ErrorType();
        kind16 = new ErrorType();
        kind17 = new ErrorType();
        kind18 = new ErrorType();
        kind19 = new ErrorType();
        kind20 = new ErrorType();
        kind21 = new ErrorType();
        kind22 = new ErrorType();
        kind23 = new ErrorType();
        kind24 = new ErrorType();
        kind25 = new ErrorType();
        kind26 = new ErrorType();
        kind27 = new ErrorType();
        kind28 = new ErrorType();
        kind29 = new ErrorType();
    }
}
