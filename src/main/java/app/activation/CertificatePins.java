package app.activation;

import app.collections.ByteArrays;
import app.lists.Lists;
import app.text.SharedHelper;
import app.text.StringUtils;
import coroutines.core.Checks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class CertificatePins {
    public static final List pins;
    public static final int port = 443;

    // Pins come from a comma-separated list; a single malformed pin leaves the list empty.
    static {
        SharedHelper helper = CertificatePin.sharedInstance;
        Iterable parts = StringUtils.split("sha256/LLHLa6gguvQ4woSJ3kkn23CWfo7NsaFsoUu21cSbnWE=,sha256/HAqtvLooGt8S2OXonDijAAKaUMbmVoUuUyk8ZCZYyIw=", new char[]{','});
        ArrayList arrayList = new ArrayList(ByteArrays.sizeOrDefault(parts));
        Iterator it = parts.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            CharSequence trimmed = StringUtils.trim((String) it.next());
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
                Checks.requireNotNull(str, "text");
                // A pin must match the shared pattern, and its text after the sha256/ prefix must
                // pass isValidHash.
                if (CertificatePin.sharedInstance.pattern.matcher(str).matches() && Checks.isValidHash(StringUtils.removePrefix(str, "sha256/"))) {
                } else {
                    // Replaces the whole list rather than dropping one entry, so even valid pins
                    // are discarded.
                    arrayList2 = Lists.EMPTY;
                    break;
                }
            }
        }
        pins = arrayList2;
    }
}
