package DradaTix;

/** PostgreSQL. */
final class PostgreSqlConnection extends JdbcConnectionBase {
    static final String DRIVER = "org.postgresql.Driver";

    PostgreSqlConnection(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
