package DradaTix;

/** Builds the driver's exceptions. */
public final class ErrorFactory {
    private ErrorFactory() {
    }

    public static DriverException create(MessageBuilder message) {
        return new DriverException(message.code, message.message);
    }

    public static DriverException create(String message) {
        return new DriverException(message);
    }

    public static DriverException wrap(Throwable cause) {
        return cause instanceof DriverException ? (DriverException) cause : new DriverException(cause);
    }
}
