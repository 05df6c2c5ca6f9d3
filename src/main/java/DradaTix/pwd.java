package DradaTix;

/** MySQL. */
final class pwd extends JdbcConnectionBase {
    static final String DRIVER = "com.mysql.cj.jdbc.Driver";

    pwd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
