package DradaTix;

/** Vertica. */
final class VerticaConnection extends JdbcConnectionBase {
    static final String DRIVER = "com.vertica.jdbc.Driver";

    VerticaConnection(SessionProperties p) {
        super(p, DRIVER);
    }

    /**
     * Picks this dialect when the configured driver class matches DRIVER.
     */
    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
