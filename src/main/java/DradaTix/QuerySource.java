package DradaTix;

/** What a query reads: the table metadata and its clause layout. */
public class QuerySource {
    private final TableMetadata tableMetadata;
    private final ValidationContext validationContext;

    public QuerySource(TableMetadata tableMetadata, ValidationContext validationContext) {
        this.tableMetadata = tableMetadata;
        this.validationContext = validationContext;
    }

    public TableMetadata getTableMetadata() { return tableMetadata; }

    public ValidationContext getValidationContext() { return validationContext; }
}
