/*
 * A checked exception whose message is prefixed with its source, e.g. source "X" and message "bad"
 * give "X: bad".
 */
package DradaTix;

/**
 * A formatter or engine function failed.
 */
public class FunctionException extends Exception {

    public FunctionException(String source, String message) {
        this(source, message, null);
    }

    public FunctionException(String source, String message, Throwable cause) {
        // A null source leaves the message unprefixed.
        super(source == null ? message : source + ": " + message, cause);
    }
}
