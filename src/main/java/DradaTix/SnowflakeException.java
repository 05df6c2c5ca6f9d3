package DradaTix;

/** An error reported by or about Snowflake. */
public class SnowflakeException extends DriverException {
    public SnowflakeException(String message) {
        super(message);
    }
}
