package DradaTix;

/** HSQLDB. */
final class HsqldbConnection extends JdbcConnectionBase {
    static final String DRIVER = "org.hsqldb.jdbc.JDBCDriver";

    HsqldbConnection(SessionProperties p) {
        // A fixed driver class, unlike the null of DefaultJdbcConnection, ties the connection to
        // this driver.
        super(p, DRIVER);
    }

    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
