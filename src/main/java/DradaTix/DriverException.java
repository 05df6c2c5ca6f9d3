/*
 * Each constructor hands its message, its code and message, its cause, or all three to
 * ErrorCodeException unchanged.
 */
package DradaTix;

/**
 * The library's unchecked error with a numeric code.
 */
public class DriverException extends ErrorCodeException {

    /**
     * This constructor leaves the code to ErrorCodeException's own default.
     */
    public DriverException(String message) {
        super(message);
    }

    public DriverException(int code, String message) {
        super(code, message);
    }

    public DriverException(Throwable cause) {
        super(cause);
    }

    public DriverException(Throwable cause, int code, String message) {
        super(cause, code, message);
    }
}
