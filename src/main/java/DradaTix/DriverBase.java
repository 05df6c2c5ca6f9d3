package DradaTix;

/** A connection whose driver is found by its URL, with the driver's connection settings. */
public class DriverBase extends JdbcConnectionBase {
    public DriverBase(BaseConnection connection) {
        super((SessionProperties) connection, null);
    }

    public DriverSettings getConnectionProperties() {
        return new DriverSettings();
    }
}
