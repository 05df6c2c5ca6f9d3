package DradaTix;

/** A connection through whichever registered driver accepts the URL. */
public class DefaultJdbcConnection extends JdbcConnectionBase {
    public DefaultJdbcConnection(SessionProperties properties) {
        // Null means no fixed driver class; the subclasses pass their own.
        super(properties, null);
    }
}
