/*
 * Declares SignalBase, an empty abstract class with no fields or methods.
 */
package app.device;

public abstract class SignalBase {}
