/*
 * Accepts a TLS session only if its peer certificates match the given pins, and remembers any
 * mismatch in a flag.
 */
package app.activation;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class PinnedHostnameVerifier implements HostnameVerifier {
    public final List pins;
    /**
     * Set on a mismatch and never cleared here; volatile so another thread sees it after the
     * handshake.
     */
    public volatile boolean pinMismatch;

    public PinnedHostnameVerifier(List pins) {
        Intrinsics.checkNotNullParameter(pins, "pins");
        this.pins = pins;
    }

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        Certificate[] certificates = null;
        if (session != null) {
            try {
                // An unverified peer throws here; certificates then stay null and the pin check
                // decides on null.
                certificates = session.getPeerCertificates();
            } catch (IOException e) {
            }
        }
        boolean matches = CertificatePin.matchesPins(certificates, this.pins);
        if (!matches) {
            this.pinMismatch = true;
        }
        return matches;
    }
}
