package DradaTix;

/** A connection through a CData JDBC driver, found by its URL. */
public class CDataConnection extends JdbcConnectionBase {
    public CDataConnection(SessionProperties properties) {
        super(properties, null);
    }
}
