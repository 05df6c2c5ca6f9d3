package DradaTix;

/** DB2 for i (AS/400). */
final class hzd extends JdbcConnectionBase {
    static final String DRIVER = "com.ibm.as400.access.AS400JDBCDriver";

    hzd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
