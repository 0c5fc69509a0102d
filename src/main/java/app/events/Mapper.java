/*
 * Declares a one-method contract that maps any object to another object.
 */
package app.events;

public interface Mapper {
    Object map(Object obj);
}
