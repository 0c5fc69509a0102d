/*
 * Wraps the socket factory of a TLSv1.3 SSLContext built on a pinned trust manager. Every
 * createSocket overload passes its socket through enforceTls13, which leaves TLSv1.3 as the only
 * enabled protocol. Cipher suite lists are forwarded unchanged. A GeneralSecurityException during
 * context setup becomes a TlsException.
 */
package app.activation;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import kotlin.collections.ArraysKt;

/** Socket factory that only hands out TLS 1.3 sockets; any other socket is closed and rejected. */
public final class TlsSocketFactory extends SSLSocketFactory {
    public final SSLSocketFactory delegate;
    public TlsSocketFactory(PinnedTrustManager trustManager) throws TlsException {
        try {
            SSLContext context = SSLContext.getInstance("TLSv1.3");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // lets the provider use its default source.
            context.init(null, new X509TrustManager[]{trustManager}, null);
            delegate = context.getSocketFactory();
        } catch (GeneralSecurityException error) {
            throw new TlsException();
        }
    }
    @Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
    @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }
    @Override public Socket createSocket(String host, int port) throws IOException { return enforceTls13(delegate.createSocket(host, port)); }
    @Override public Socket createSocket(String host, int port, InetAddress local, int localPort)
        throws IOException { return enforceTls13(delegate.createSocket(host, port, local, localPort)); }
    @Override public Socket createSocket(InetAddress host, int port) throws IOException { return enforceTls13(delegate.createSocket(host, port)); }
    @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort)
        throws IOException { return enforceTls13(delegate.createSocket(host, port, local, localPort)); }
    @Override public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return enforceTls13(delegate.createSocket(socket, host, port, autoClose));
    }
    /**
     * Even an unconnected socket is restricted here, before the caller connects it.
     */
    @Override public Socket createSocket() throws IOException { return enforceTls13(delegate.createSocket()); }

    public static SSLSocket enforceTls13(Socket socket) throws IOException {
        SSLSocket tls = (socket instanceof SSLSocket) ? (SSLSocket) socket : null;
        // A socket that is not an SSLSocket, or that cannot speak TLSv1.3, is closed before the
        // exception so it is not left open.
        if (tls == null || !ArraysKt.contains(tls.getSupportedProtocols(), "TLSv1.3")) {
            socket.close();
            throw new TlsException();
        }
        // This replaces the whole enabled list, so the handshake cannot fall back to an older
        // protocol.
        tls.setEnabledProtocols(new String[]{"TLSv1.3"});
        return tls;
    }
}
