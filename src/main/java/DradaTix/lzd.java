package DradaTix;

/** SQL Server. */
final class lzd extends JdbcConnectionBase {
    static final String DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

    lzd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean f(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
