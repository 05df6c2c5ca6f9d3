package DradaTix;

/** DB2 for i (AS/400). */
final class As400Connection extends JdbcConnectionBase {
    static final String DRIVER = "com.ibm.as400.access.AS400JDBCDriver";

    As400Connection(SessionProperties p) {
        super(p, DRIVER);
    }

    /**
     * True when driverClass names DRIVER, as is() decides the match.
     */
    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
