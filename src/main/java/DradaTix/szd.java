package DradaTix;

/** Exasol. */
final class szd extends JdbcConnectionBase {
    static final String DRIVER = "com.exasol.jdbc.EXADriver";

    private szd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean e(String driverClass) {
        return is(driverClass, DRIVER);
    }

    static szd a(SessionProperties p) {
        return new szd(p);
    }
}
