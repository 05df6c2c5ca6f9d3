package DradaTix;

/** Firebird. */
final class FirebirdConnection extends JdbcConnectionBase {
    static final String DRIVER = "org.firebirdsql.jdbc.FBDriver";

    FirebirdConnection(SessionProperties p) {
        // A fixed driver class, unlike the null of DefaultJdbcConnection, ties the connection to
        // this driver.
        super(p, DRIVER);
    }

    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
