package DradaTix;

/** Databricks. */
final class DatabricksConnection extends JdbcConnectionBase {
    static final String DRIVER = "com.databricks.client.jdbc.Driver";

    DatabricksConnection(SessionProperties p) {
        // A fixed driver class, unlike the null of DefaultJdbcConnection, ties the connection to
        // this driver.
        super(p, DRIVER);
    }

    /**
     * Lets a configured driver class name select this subclass.
     */
    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
