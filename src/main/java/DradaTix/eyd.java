package DradaTix;

/** MariaDB (CData). */
final class eyd extends JdbcConnectionBase {
    static final String DRIVER = "cdata.jdbc.mariadb.MariaDBDriver";

    eyd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean e(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
