package DradaTix;

/** DB2 (CData). */
final class lxd extends JdbcConnectionBase {
    static final String DRIVER = "cdata.jdbc.db2.DB2Driver";

    lxd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
