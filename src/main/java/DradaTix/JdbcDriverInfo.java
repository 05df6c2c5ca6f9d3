/*
 * Holds a driver class name set from outside and reports it as the driver name.
 */
package DradaTix;

public abstract class JdbcDriverInfo implements DriverDescriptor {
    private String driverClassName;

    public void setDriverClassName(String driverClassName) { this.driverClassName = driverClassName; }

    @Override
    public String getDriverName() { return driverClassName; }
}
