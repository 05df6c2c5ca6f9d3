package DradaTix;

import java.sql.Connection;

/** The data source connection an engine command runs on; without one (offline) commands give no rows. */
class QueryConnection {
    final Connection jdbc;

    QueryConnection(Connection jdbc) {
        this.jdbc = jdbc;
    }

    boolean isEmptyResult() {
        return jdbc == null;
    }

    /** A fresh engine context for a query run on this connection. */
    QueryContext createContext(boolean shared) {
        return new QueryContext();
    }
}
