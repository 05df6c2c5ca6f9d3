package DradaTix;

import java.util.Properties;

/** The connection's properties as a sign-in step reads and sets them; save() writes them back to the connection. */
public class ConnectionInfo extends RequestConfig {
    private final Properties connection;

    public ConnectionInfo(Properties connection) {
        this.connection = connection;
        putAll(connection);
    }

    public void save() {
        connection.putAll(this);
    }
}
