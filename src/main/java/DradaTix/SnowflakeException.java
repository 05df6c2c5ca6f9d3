package DradaTix;

/** An error reported by or about Snowflake, with its SQL state when the service gave one. */
public class SnowflakeException extends DriverException {
    private String sqlState;

    public SnowflakeException(String message) {
        super(message);
    }

    SnowflakeException(Throwable cause, int code, String sqlState, String message) {
        super(cause, code, message);
        this.sqlState = sqlState;
    }

    public String getSqlState() {
        return sqlState;
    }
}
