package DradaTix;

/** Snowflake. */
final class SnowflakeConnection extends JdbcConnectionBase {
    static final String DRIVER = "net.snowflake.client.jdbc.SnowflakeDriver";

    SnowflakeConnection(SessionProperties p) {
        super(p, DRIVER);
    }

    /**
     * Picks this dialect when the configured driver class matches DRIVER.
     */
    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
