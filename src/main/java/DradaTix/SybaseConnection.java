package DradaTix;

/** Sybase ASE. */
final class SybaseConnection extends JdbcConnectionBase {
    static final String DRIVER = "com.sybase.jdbc4.jdbc.SybDriver";

    SybaseConnection(SessionProperties p) {
        super(p, DRIVER);
    }

    /**
     * Picks this dialect when the configured driver class matches DRIVER.
     */
    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
