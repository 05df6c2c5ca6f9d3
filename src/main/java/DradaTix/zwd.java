package DradaTix;

/** H2. */
final class zwd extends JdbcConnectionBase {
    static final String DRIVER = "org.h2.Driver";

    zwd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
