package DradaTix;

/** Amazon Redshift. */
final class wwd extends JdbcConnectionBase {
    static final String DRIVER = "com.amazon.redshift.jdbc.Driver";

    wwd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
