package DradaTix;

/** MariaDB. */
final class zzd extends JdbcConnectionBase {
    static final String DRIVER = "org.mariadb.jdbc.Driver";

    zzd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
