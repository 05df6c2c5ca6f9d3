package DradaTix;

/** SQLite. */
final class nzd extends JdbcConnectionBase {
    static final String DRIVER = "org.sqlite.JDBC";

    nzd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
