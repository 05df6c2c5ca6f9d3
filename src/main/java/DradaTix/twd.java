package DradaTix;

/** HSQLDB. */
final class twd extends JdbcConnectionBase {
    static final String DRIVER = "org.hsqldb.jdbc.JDBCDriver";

    twd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
