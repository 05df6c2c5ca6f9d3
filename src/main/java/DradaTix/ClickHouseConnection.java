package DradaTix;

/** ClickHouse. */
final class ClickHouseConnection extends JdbcConnectionBase {
    static final String DRIVER = "com.clickhouse.jdbc.ClickHouseDriver";

    ClickHouseConnection(SessionProperties p) {
        super(p, DRIVER);
    }

    /**
     * True when driverClass names DRIVER, as is() decides the match.
     */
    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
