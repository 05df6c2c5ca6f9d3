/*
 * Throws an IllegalStateException carrying the message whenever a required condition is false.
 */
package DradaTix;

final class Checks {
    private Checks() {
    }

    static void verify(boolean condition, String message) {
        if (!condition)
            throw new IllegalStateException(message);
    }
}
