package app.activation;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class IdentifierChecker {
    /**
     * Returns value unchanged, or null if it is empty, longer than maxBytes once encoded, or fails
     * the check that trimming leaves it unchanged.
     */
    public static final String validateName(String value, int maxBytes) {
        if (value == null || value.length() <= 0) {
            return null;
        }
        byte[] bytes = value.getBytes(Charsets.UTF_8);
        if (bytes.length > maxBytes || !Intrinsics.areEqual(StringsKt.trim((CharSequence) value).toString(), value)) {
            return null;
        }
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // Allows only ASCII letters, digits and " ._-+(),/". '[', '{' and ':' are exclusive
            // upper bounds.
            if (('A' > ch || ch >= '[') && (('a' > ch || ch >= '{') && (('0' > ch || ch >= ':') && !StringsKt.contains(" ._-+(),/", ch, false)))) {
                return null;
            }
        }
        return value;
    }
}
