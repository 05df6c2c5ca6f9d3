package DradaTix;

/** MySQL. */
final class MySqlConnection extends JdbcConnectionBase {
    /**
     * Every MySQL connection hands this fixed class name to the base.
     */
    static final String DRIVER = "com.mysql.cj.jdbc.Driver";

    MySqlConnection(SessionProperties p) {
        super(p, DRIVER);
    }

    /**
     * Only this class name is matched, not the MariaDB driver's.
     */
    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
