package app.activation;

/** Common base of the registration statuses the activation card shows. */
public abstract class StatusBase implements ActivationStatus {}
