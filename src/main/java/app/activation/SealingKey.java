package app.activation;

/** A key that seals and opens stored secrets. */
public interface SealingKey extends TokenCipher {}
