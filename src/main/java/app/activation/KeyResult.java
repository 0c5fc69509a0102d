package app.activation;

/** What a run with the device key gives: the block's value or why the key could not be read. */
public interface KeyResult {}
