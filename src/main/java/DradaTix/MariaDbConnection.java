package DradaTix;

/** MariaDB. */
final class MariaDbConnection extends JdbcConnectionBase {
    /**
     * Every MariaDB connection hands this fixed class name to the base.
     */
    static final String DRIVER = "org.mariadb.jdbc.Driver";

    MariaDbConnection(SessionProperties p) {
        super(p, DRIVER);
    }

    /**
     * Only this class name is matched; the MySQL driver maps elsewhere.
     */
    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
