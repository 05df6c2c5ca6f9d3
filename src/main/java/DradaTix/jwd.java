package DradaTix;

/** ClickHouse. */
final class jwd extends JdbcConnectionBase {
    static final String DRIVER = "com.clickhouse.jdbc.ClickHouseDriver";

    jwd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
