/*
 * Trust manager that accepts a server chain only if it matches the given pins, refuses all client
 * certificates and records a pin failure in a flag.
 */
package app.activation;

import kotlin.jvm.internal.Intrinsics;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.X509TrustManager;

public final class PinnedTrustManager implements X509TrustManager {
    public final List pins;
    public volatile boolean pinFailed;

    public PinnedTrustManager(List pins) {
        Intrinsics.checkNotNullParameter(pins, "pins");
        this.pins = pins;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // This side never accepts client certificates.
        throw new CertificateException("client");
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (!CertificatePin.matchesPins(chain, this.pins)) {
            // Set before throwing so code that ran the handshake can tell a pin rejection from
            // other handshake errors; never cleared here.
            this.pinFailed = true;
            throw new CertificateException("pin");
        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        // No issuers are advertised.
        return new X509Certificate[0];
    }
}
