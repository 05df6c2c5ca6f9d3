package DradaTix;

/** Vertica. */
final class xxd extends JdbcConnectionBase {
    static final String DRIVER = "com.vertica.jdbc.Driver";

    xxd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
