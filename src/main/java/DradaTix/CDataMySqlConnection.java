package DradaTix;

/** MySQL (CData). */
final class CDataMySqlConnection extends JdbcConnectionBase {
    static final String DRIVER = "cdata.jdbc.mysql.MySQLDriver";

    CDataMySqlConnection(SessionProperties p) {
        super(p, DRIVER);
    }

    /**
     * True when driverClass names DRIVER, as is() decides the match.
     */
    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
