package app.activation;

/** Common base of the registration file's load results. */
public abstract class Outcome {}
