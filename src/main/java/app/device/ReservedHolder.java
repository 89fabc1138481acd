/*
 * Declares an empty abstract class with no members or behaviour.
 */
package app.device;

public abstract class ReservedHolder {}
