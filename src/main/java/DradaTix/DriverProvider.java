package DradaTix;

/** Describes a destination's JDBC driver: its class, its SQL dialect and what it supports. */
public abstract class DriverProvider {
    public abstract String getDriverClassName();

    public abstract SqlDialect getDialect();

    public abstract TypeMapping getTypeMapping();

    public abstract boolean supportsBatchUpdates();

    /**
     * Whether parameters may be bound by name as well as by position.
     */
    public abstract boolean supportsNamedParameters();

    public abstract boolean supportsGeneratedKeys();

    public abstract DriverProvider createInstance();
}
