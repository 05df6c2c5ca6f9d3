package DradaTix;

/** A pooled connection to a destination database over JDBC. */
public interface JdbcConnection extends ManagedConnection, DatabaseConnection {
}
