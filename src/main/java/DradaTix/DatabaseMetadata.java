package DradaTix;

/** The catalog of a data source. */
public interface DatabaseMetadata {
    /**
     * Parameters named ...Pattern take patterns; the others name a single catalog, schema or
     * table.
     */
    ColumnMetadata[] getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnPattern) throws Exception;

    Catalog[] getCatalogs() throws Exception;

    Schema[] getSchemas(String catalog) throws Exception;

    /**
     * types limits the kinds of table returned.
     */
    TableInfo[] getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws Exception;

    PrimaryKey[] getPrimaryKeys(String catalog, String schema, String table) throws Exception;

    /** The foreign keys of the table (direction 1) or those that refer to it. */
    ForeignKey[] getCrossReferences(String catalog, String schema, String table, int direction) throws Exception;

    /**
     * The answer is typed as ProcedureInfo, and getProcedures answers with FunctionInfo; callers
     * must use these types as declared.
     */
    ProcedureInfo[] getPrivileges(String catalog, String schema, String procedure) throws Exception;

    FunctionInfo[] getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws Exception;

    FunctionColumn[] getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern) throws Exception;

    FunctionInfo[] getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws Exception;

    FunctionColumn[] getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern) throws Exception;
}
