package app.activation;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class IdentifierChecker {
    /**
     * Returns str unchanged, or null if it is empty, longer than maxBytes once encoded, or fails
     * the check that trimming leaves it unchanged.
     */
    public static final String validateName(String str, int maxBytes) {
        if (str == null || str.length() <= 0) {
            return null;
        }
        byte[] bytes = str.getBytes(Charsets.UTF_8);
        if (bytes.length > maxBytes || !Intrinsics.areEqual(StringsKt.trim((CharSequence) str).toString(), str)) {
            return null;
        }
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            // Allows only ASCII letters, digits and " ._-+(),/". '[', '{' and ':' are exclusive
            // upper bounds.
            if (('A' > ch || ch >= '[') && (('a' > ch || ch >= '{') && (('0' > ch || ch >= ':') && !StringsKt.contains(" ._-+(),/", ch, false)))) {
                return null;
            }
        }
        return str;
    }
}
