package DradaTix;

/** What a provider hands on to the driver: the driver's own procedures, and closing. */
public interface MetadataDelegate {
    FunctionColumn[] getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern) throws Exception;

    ResultSet2 fetchBatch(StatementHandle statement, BindValueList parameters, int maxRows) throws Exception;

    void close() throws Exception;
}
