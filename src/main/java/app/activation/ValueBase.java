package app.activation;

/** Common base of a value and of the reason it could not be read; an Outcome like a load result. */
public abstract class ValueBase extends Outcome implements KeyResult {}
