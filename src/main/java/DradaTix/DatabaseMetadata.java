package DradaTix;

/** The catalog of a data source. */
public interface DatabaseMetadata {
    ColumnMetadata[] getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnPattern) throws Exception;
}
