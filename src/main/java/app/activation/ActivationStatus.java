package app.activation;

/** A registration status the activation card shows. */
public interface ActivationStatus {}
