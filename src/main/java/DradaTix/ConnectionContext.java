package DradaTix;

import java.util.HashMap;
import java.util.Map;

/** What a system table is read through: the source's metadata, the session, the connection settings, and the columns added to tables. */
class ConnectionContext {
    private final SchemaMetadata config;
    private final SessionState session;
    private final RequestConfig properties;
    private final Map<String, SelectedColumn[]> addedColumns = new HashMap<>();

    ConnectionContext(SchemaMetadata config, SessionState session, RequestConfig properties) {
        this.config = config;
        this.session = session;
        this.properties = properties;
    }

    SchemaMetadata getConfig() { return config; }

    SessionState getSession() { return session; }

    RequestConfig getProperties() { return properties; }

    void addColumns(String table, SelectedColumn... columns) {
        addedColumns.put(table.toLowerCase(), columns);
    }

    SelectedColumn[] getAddedColumns(String table) {
        return addedColumns.get(table.toLowerCase());
    }
}
