package DradaTix;

/** Derby (embedded). */
final class xwd extends JdbcConnectionBase {
    static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

    xwd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
