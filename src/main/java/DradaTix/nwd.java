package DradaTix;

/** Databricks. */
final class nwd extends JdbcConnectionBase {
    static final String DRIVER = "com.databricks.client.jdbc.Driver";

    nwd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
