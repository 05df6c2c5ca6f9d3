package DradaTix;

/** Sybase ASE. */
final class swd extends JdbcConnectionBase {
    static final String DRIVER = "com.sybase.jdbc4.jdbc.SybDriver";

    swd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
