package DradaTix;

/** DB2. */
final class Db2Connection extends JdbcConnectionBase {
    static final String DRIVER = "com.ibm.db2.jcc.DB2Driver";

    Db2Connection(SessionProperties p) {
        // A fixed driver class, unlike the null of DefaultJdbcConnection, ties the connection to
        // this driver.
        super(p, DRIVER);
    }

    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
