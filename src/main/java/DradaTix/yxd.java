package DradaTix;

/** MySQL (CData). */
final class yxd extends JdbcConnectionBase {
    static final String DRIVER = "cdata.jdbc.mysql.MySQLDriver";

    yxd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
