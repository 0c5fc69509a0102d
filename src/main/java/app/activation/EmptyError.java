/*
 * Field-less ErrorBase subtype; its instances carry no data at all.
 */
package app.activation;

public final class EmptyError extends ErrorBase {}
