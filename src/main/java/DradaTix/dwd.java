package DradaTix;

/** DB2. */
final class dwd extends JdbcConnectionBase {
    static final String DRIVER = "com.ibm.db2.jcc.DB2Driver";

    dwd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
