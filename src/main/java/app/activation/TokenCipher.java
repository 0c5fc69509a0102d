package app.activation;

/** Seals and opens the registration's device token. */
public interface TokenCipher {}
