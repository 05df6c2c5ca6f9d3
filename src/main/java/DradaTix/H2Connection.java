package DradaTix;

/** H2. */
final class H2Connection extends JdbcConnectionBase {
    static final String DRIVER = "org.h2.Driver";

    H2Connection(SessionProperties p) {
        // A fixed driver class, unlike the null of DefaultJdbcConnection, ties the connection to
        // this driver.
        super(p, DRIVER);
    }

    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
