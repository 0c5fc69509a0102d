package crypto;

/** The text is not the Base64 form of a 32-byte key. */
public final class KeyParseException extends Exception {
    public KeyParseException() {
        super("key");
    }
}
