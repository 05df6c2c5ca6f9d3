package DradaTix;

/** Exasol. */
final class ExasolConnection extends JdbcConnectionBase {
    static final String DRIVER = "com.exasol.jdbc.EXADriver";

    /**
     * Private, so instances are made only through create.
     */
    private ExasolConnection(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }

    static ExasolConnection create(SessionProperties p) {
        return new ExasolConnection(p);
    }
}
