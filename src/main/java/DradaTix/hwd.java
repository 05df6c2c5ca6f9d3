package DradaTix;

/** Snowflake. */
final class hwd extends JdbcConnectionBase {
    static final String DRIVER = "net.snowflake.client.jdbc.SnowflakeDriver";

    hwd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
