package app.activation;

public final class IdentifierChecker {
    /**
     * Returns str unchanged, or null if it is empty, longer than maxBytes once encoded, or fails
     * the f0.h_2.b0 comparison.
     */
    public static final String validateName(String str, int maxBytes) {
        if (str == null || str.length() <= 0) {
            return null;
        }
        byte[] bytes = str.getBytes(f0.a_2.a);
        if (bytes.length > maxBytes || !g0.x_2.d(f0.h_2.b0(str).toString(), str)) {
            return null;
        }
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            // Allows only ASCII letters, digits and " ._-+(),/". '[', '{' and ':' are exclusive
            // upper bounds.
            if (('A' > ch || ch >= '[') && (('a' > ch || ch >= '{') && (('0' > ch || ch >= ':') && !f0.h_2.H(" ._-+(),/", ch)))) {
                return null;
            }
        }
        return str;
    }
}
