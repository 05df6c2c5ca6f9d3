package DradaTix;

/** SQL Anywhere. */
final class byd extends JdbcConnectionBase {
    static final String DRIVER = "sap.jdbc4.sqlanywhere.IDriver";

    byd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
