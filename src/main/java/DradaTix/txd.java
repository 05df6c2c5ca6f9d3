package DradaTix;

/** PostgreSQL (CData). */
final class txd extends JdbcConnectionBase {
    static final String DRIVER = "cdata.jdbc.postgresql.PostgreSQLDriver";

    txd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
