package app.activation;

/** The native WireGuard library's calls. */
public interface NativeWgBackend {}
