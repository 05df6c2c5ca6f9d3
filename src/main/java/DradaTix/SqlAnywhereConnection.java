package DradaTix;

/** SQL Anywhere. */
final class SqlAnywhereConnection extends JdbcConnectionBase {
    static final String DRIVER = "sap.jdbc4.sqlanywhere.IDriver";

    SqlAnywhereConnection(SessionProperties p) {
        super(p, DRIVER);
    }

    /**
     * Picks this dialect when the configured driver class matches DRIVER.
     */
    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
