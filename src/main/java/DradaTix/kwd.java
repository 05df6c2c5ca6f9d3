package DradaTix;

/** Firebird. */
final class kwd extends JdbcConnectionBase {
    static final String DRIVER = "org.firebirdsql.jdbc.FBDriver";

    kwd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
