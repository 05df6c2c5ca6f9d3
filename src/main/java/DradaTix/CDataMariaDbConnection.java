package DradaTix;

/** MariaDB (CData). */
final class CDataMariaDbConnection extends JdbcConnectionBase {
    static final String DRIVER = "cdata.jdbc.mariadb.MariaDBDriver";

    CDataMariaDbConnection(SessionProperties p) {
        super(p, DRIVER);
    }

    /**
     * True when driverClass names DRIVER, as is() decides the match.
     */
    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
