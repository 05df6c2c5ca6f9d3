package DradaTix;

/** Teradata. */
final class TeradataConnection extends JdbcConnectionBase {
    static final String DRIVER = "com.teradata.jdbc.TeraDriver";

    TeradataConnection(SessionProperties p) {
        super(p, DRIVER);
    }

    /**
     * Picks this dialect when the configured driver class matches DRIVER.
     */
    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
