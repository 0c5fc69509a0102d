package app.activation;

/** Why a stored secret could not be read. */
public interface ErrorReason {}
