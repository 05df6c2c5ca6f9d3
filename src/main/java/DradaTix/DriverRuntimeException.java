package DradaTix;

/**
 * Carries a DriverException out of code that can't declare it.
 */
public class DriverRuntimeException extends RuntimeException {

    public DriverRuntimeException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
