package DradaTix;

/** A connection to a database that runs statements and reads its metadata. */
public interface DatabaseConnection {
    /** The columns of a table (all of them when column is null); none when the table does not exist. */
    ColumnMetadata[] getColumns(String catalog, String schema, String table, String column) throws Exception;

    PreparedQuery prepareStatement(QueryRequest request) throws Exception;

    /** Runs the statement with the parameters; the rows it returns, or null when it returns none. */
    ResultSet2 execute(PreparedQuery statement, BindList parameters, int mode) throws Exception;
}
