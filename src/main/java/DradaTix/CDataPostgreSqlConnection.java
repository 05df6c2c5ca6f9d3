package DradaTix;

/** PostgreSQL (CData). */
final class CDataPostgreSqlConnection extends JdbcConnectionBase {
    static final String DRIVER = "cdata.jdbc.postgresql.PostgreSQLDriver";

    CDataPostgreSqlConnection(SessionProperties p) {
        super(p, DRIVER);
    }

    /**
     * True when driverClass names DRIVER, as is() decides the match.
     */
    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
