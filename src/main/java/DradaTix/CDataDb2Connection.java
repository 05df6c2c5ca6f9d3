package DradaTix;

/** DB2 (CData). */
final class CDataDb2Connection extends JdbcConnectionBase {
    static final String DRIVER = "cdata.jdbc.db2.DB2Driver";

    CDataDb2Connection(SessionProperties p) {
        super(p, DRIVER);
    }

    /**
     * True when driverClass names DRIVER, as is() decides the match.
     */
    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
