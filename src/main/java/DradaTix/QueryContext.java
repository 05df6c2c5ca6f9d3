package DradaTix;

import java.util.Hashtable;

/**
 * The engine context a query is parsed and run in: its resources (closed with it), its constants,
 * and what a session adds: the session, its stores, its schema, its functions and row sources.
 * This base has no session: it knows no functions and opens no cursors.
 */
public class QueryContext {
    protected Hashtable<String, Object> resources = new Hashtable<>(), constants;
    protected boolean acceptDateTimeString;

    public void close() {
        resources.clear();
    }

    public SessionInfo getContext() { return null; }

    public ResultValueReader getFileStore() { return null; }

    public ResultValueReader getStageStore() { return null; }

    public DatabaseMetadata getSchema() { return null; }

    /** The function the node calls, described as a column, or null when unknown. */
    public ColumnMetadata findFunction(BaseExpression node) throws Exception { return null; }

    /** The rows a table-valued function call gives. */
    public ResultSet2 createCursor(FunctionNode node) throws Exception {
        throw new FunctionException(node.getName(), "No data source is known to run the function.");
    }

    /** Whether date-time strings from the source may stand for date-time values. */
    public boolean isDateTimeAccepted() { return acceptDateTimeString; }

    public Hashtable<String, Object> getConstants() { return constants; }

    public QueryEngine getEngine() { return null; }
}
