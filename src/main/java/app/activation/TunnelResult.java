package app.activation;

/** Common base of a tunnel start's results. */
public abstract class TunnelResult {}
