package app.activation;

/** Common base of the activation results that are not a retry delay. */
public abstract class ErrorBase extends BaseState {}
