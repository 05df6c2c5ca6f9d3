package DradaTix;

/** A JDBC driver known by its class name. */
public interface DriverDescriptor {
    /**
     * The driver's class name.
     */
    String getDriverName();

    DriverDescriptor newInstance();
}
