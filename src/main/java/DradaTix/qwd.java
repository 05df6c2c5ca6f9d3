package DradaTix;

/** PostgreSQL. */
final class qwd extends JdbcConnectionBase {
    static final String DRIVER = "org.postgresql.Driver";

    qwd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
