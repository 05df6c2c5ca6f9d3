package DradaTix;

/** Teradata. */
final class owd extends JdbcConnectionBase {
    static final String DRIVER = "com.teradata.jdbc.TeraDriver";

    owd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
