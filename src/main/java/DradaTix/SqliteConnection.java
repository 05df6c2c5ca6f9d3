package DradaTix;

/** SQLite. */
final class SqliteConnection extends JdbcConnectionBase {
    static final String DRIVER = "org.sqlite.JDBC";

    SqliteConnection(SessionProperties p) {
        super(p, DRIVER);
    }

    /**
     * Picks this dialect when the configured driver class matches DRIVER.
     */
    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
