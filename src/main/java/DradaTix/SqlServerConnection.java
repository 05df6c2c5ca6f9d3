package DradaTix;

/** SQL Server. */
final class SqlServerConnection extends JdbcConnectionBase {
    static final String DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

    SqlServerConnection(SessionProperties p) {
        super(p, DRIVER);
    }

    /**
     * Picks this dialect when the configured driver class matches DRIVER.
     */
    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
