/*
 * Builds the list of certificate pins once, when the class loads, and fixes the port at 443. The
 * built-in string is split on commas, each part is trimmed and empty parts are dropped. Every
 * remaining pin must then match CertificatePin.PIN_PATTERN and have a valid hash once its
 * "sha256/" prefix is removed.
 */
package app.activation;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class CertificatePins {
    /**
     * This list is empty whenever any pin fails validation, so callers must cope with having no
     * pins.
     */
    public static final List pins;
    public static final int port = 443;

    // Pins come from a comma-separated list; a single malformed pin leaves the list empty.
    static {
        Iterable parts = StringsKt.split("sha256/LLHLa6gguvQ4woSJ3kkn23CWfo7NsaFsoUu21cSbnWE=,sha256/HAqtvLooGt8S2OXonDijAAKaUMbmVoUuUyk8ZCZYyIw=", new char[]{','}, false, 0);
        ArrayList trimmedParts = new ArrayList(CollectionsKt.collectionSizeOrDefault(parts, 10));
        Iterator it = parts.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            CharSequence trimmed = StringsKt.trim((String) it.next());
            trimmedParts.add(trimmed.toString());
        }
        List pinList = new ArrayList();
        for (Object part : trimmedParts) {
            // Example: "a, ,b" trims to "a", "" and "b", and only "a" and "b" are kept.
            if (((String) part).length() > 0) {
                pinList.add(part);
            }
        }
        if (!pinList.isEmpty()) {
            Iterator it2 = pinList.iterator();
            while (it2.hasNext()) {
                String pin = (String) it2.next();
                Intrinsics.checkNotNullParameter(pin, "text");
                if (CertificatePin.PIN_PATTERN.toPattern().matcher(pin).matches() && CertificatePin.isValidHash(StringsKt.removePrefix(pin, "sha256/"))) {
                } else {
                    pinList = CollectionsKt.emptyList();
                    break;
                }
            }
        }
        pins = pinList;
    }
}
