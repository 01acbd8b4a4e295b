/*
 * Always throws IllegalArgumentException with no message, whatever is passed.
 */
package dev.brimevik.shell;

public final class IllegalArgumentThrow {
    public static void fail(Object resource) {
        throw new IllegalArgumentException();
    }
}
