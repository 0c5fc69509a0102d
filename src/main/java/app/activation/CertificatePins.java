package app.activation;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class CertificatePins {
    public static final List pins;
    public static final int port = 443;

    // Pins come from a comma-separated list; a single malformed pin leaves the list empty.
    static {
        Iterable parts = StringsKt.split("sha256/LLHLa6gguvQ4woSJ3kkn23CWfo7NsaFsoUu21cSbnWE=,sha256/HAqtvLooGt8S2OXonDijAAKaUMbmVoUuUyk8ZCZYyIw=", new char[]{','}, false, 0);
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(parts, 10));
        Iterator it = parts.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            CharSequence trimmed = StringsKt.trim((String) it.next());
            arrayList.add(trimmed.toString());
        }
        List arrayList2 = new ArrayList();
        for (Object obj : arrayList) {
            // Drops blanks left by a trailing or doubled comma, so they are neither pins nor
            // malformed entries.
            if (((String) obj).length() > 0) {
                arrayList2.add(obj);
            }
        }
        // An empty list skips validation and stays empty.
        if (!arrayList2.isEmpty()) {
            Iterator it2 = arrayList2.iterator();
            while (it2.hasNext()) {
                String str = (String) it2.next();
                Intrinsics.checkNotNullParameter(str, "text");
                // A pin must match the shared pattern, and its text after the sha256/ prefix must
                // pass isValidHash.
                if (CertificatePin.PIN_PATTERN.toPattern().matcher(str).matches() && CertificatePin.isValidHash(StringsKt.removePrefix(str, "sha256/"))) {
                } else {
                    // Replaces the whole list rather than dropping one entry, so even valid pins
                    // are discarded.
                    arrayList2 = CollectionsKt.emptyList();
                    break;
                }
            }
        }
        pins = arrayList2;
    }
}
