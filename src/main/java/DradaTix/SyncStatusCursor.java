/*
 * Walks the rows of the SyncStatus table in a JDBC store, ordered by ReplicateId, optionally
 * keeping only rows whose stored query matches a filter statement. Opening creates the table if it
 * is absent and runs the query at once. With no store there is no connection, and next returns
 * false immediately. Callers call next until it returns false and read the current row through the
 * getters between calls. The filter must be set before the next calls it should affect.
 */
package DradaTix;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Reads the replication statuses kept in the sync store, a JDBC database with a SyncStatus table
 * (ReplicateId, Source, Destination, Query, LastModTime, LastRunTime, Status, Info, AffectedRows, Other).
 */
class SyncStatusCursor {
    /**
     * This DDL runs on every open, so the SELECT below also works against a new, empty store.
     */
    static final String TABLE = "CREATE TABLE IF NOT EXISTS SyncStatus (ReplicateId VARCHAR(255), Source VARCHAR(4000), "
            + "Destination VARCHAR(4000), Query VARCHAR(4000), LastModTime TIMESTAMP, LastRunTime TIMESTAMP, Status VARCHAR(255), "
            + "Info VARCHAR(255), AffectedRows INT, Other VARCHAR(4000))";
    private final Connection connection;
    private final ResultSet rows;
    private SelectStatement filter;

    private SyncStatusCursor(Connection connection) throws Exception {
        this.connection = connection;
        // A null connection leaves both the statement and the rows null, and next checks the
        // connection before touching them.
        Statement st = connection == null ? null : connection.createStatement();
        if (st != null)
            st.execute(TABLE);
        rows = st == null ? null : st.executeQuery("SELECT * FROM SyncStatus ORDER BY ReplicateId");
    }

    /** The statuses in the store (a JDBC URL); none when the connection names no store. */
    static SyncStatusCursor open(RequestConfig props, String store) throws Exception {
        // A null or empty store gives a cursor without a connection instead of calling
        // DriverManager.
        return new SyncStatusCursor(StringUtils.isNullOrEmpty(store) ? null : DriverManager.getConnection(store));
    }

    /** Only the statuses of this query. */
    void setFilter(SelectStatement select) {
        filter = select;
    }

    boolean next() throws Exception {
        if (connection == null)
            return false;
        while (rows.next())
            if (filter == null || SqlGenerator.getInstance().generate(filter).equalsIgnoreCase(SessionContext.parse(getQuery()).getSql()))
                return true;
        // The connection is closed once no more rows remain.
        connection.close();
        return false;
    }

    String getReplicateId() throws Exception { return rows.getString("ReplicateId"); }

    String getSource() throws Exception { return rows.getString("Source"); }

    String getDestination() throws Exception { return rows.getString("Destination"); }

    String getQuery() throws Exception { return rows.getString("Query"); }

    SnowflakeDateTime getLastModTime() throws Exception { return time("LastModTime"); }

    SnowflakeDateTime getLastRunTime() throws Exception { return time("LastRunTime"); }

    String getStatus() throws Exception { return rows.getString("Status"); }

    String getInfo() throws Exception { return rows.getString("Info"); }

    /**
     * JDBC getInt returns 0 for a SQL NULL, so a missing count reads as 0.
     */
    int getAffectedRows() throws Exception { return rows.getInt("AffectedRows"); }

    String getOther() throws Exception { return rows.getString("Other"); }

    private SnowflakeDateTime time(String column) throws Exception {
        Timestamp t = rows.getTimestamp(column);
        // A NULL timestamp gives null instead of a SnowflakeDateTime.
        return t == null ? null : new SnowflakeDateTime(t);
    }
}
