package app.activation;

/** Common base of the values parseJsonObject reads: a string, a number or a list of strings. */
public abstract class ParseValue {}
