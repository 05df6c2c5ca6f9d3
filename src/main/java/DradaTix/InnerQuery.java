package DradaTix;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.Vector;

/**
 * A query the engine runs inside another command, in the scope its session chain gives. Mode 1 (the
 * one kind there is) lists the tables of the chain's catalog, as INFORMATION_SCHEMA.TABLES does.
 */
class InnerQuery {
    static final ColumnMetadata[] TABLES = {new ColumnMetadata("TABLE_CATALOG", Types.VARCHAR, 255), new ColumnMetadata("TABLE_SCHEMA", Types.VARCHAR, 255),
            new ColumnMetadata("TABLE_NAME", Types.VARCHAR, 255), new ColumnMetadata("TABLE_TYPE", Types.VARCHAR, 255)};
    private QueryContext context;
    private QueryConnection connection;
    private SessionContext scope;
    private int mode;
    private String catalog;

    /** shared: whether the query may share its connection's context (each gets its own here). */
    InnerQuery(boolean shared) {
    }

    void setContext(QueryContext context) { this.context = context; }

    void setConnection(QueryConnection connection) { this.connection = connection; }

    void setSessionContext(SessionContext scope) { this.scope = scope; }

    void setMode(int mode) { this.mode = mode; }

    /** Resolves the scope: the catalog the chain names. */
    void prepare() throws Exception {
        if (mode != 1)
            throw new FunctionException("InnerQuery", "Unknown query mode " + mode + ".");
        catalog = ((SessionInfoChain) scope.getRoot()).getCatalog();
    }

    /** The rows, loaded into memory. */
    ResultSet2 run(Object[] parameters) throws Exception {
        Vector<Object[]> rows = new Vector<>();
        try (ResultSet rs = connection.jdbc.getMetaData().getTables(catalog != null ? catalog : connection.jdbc.getCatalog(), null, "%", null)) {
            while (rs.next())
                rows.add(new Object[] {rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME"), rs.getString("TABLE_TYPE")});
        }
        return new ResultSetBuilder(connection, null).setData(TABLES, rows).build();
    }
}
