/*
 * Static helpers that always throw: fail raises IllegalStateException and rejectInput raises
 * IllegalArgumentException, each carrying the given message.
 */
package unnamed;

public final class Reporter {
    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    public static void rejectInput(String message) {
        throw new IllegalArgumentException(message);
    }
}
