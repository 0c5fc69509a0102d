package app.activation;

/** The native WireGuard calls a tunnel goes through. */
public interface WgBackend extends NativeWgBackend {}
