package DradaTix;

/** CREATE TABLE table AS SELECT * FROM source */
public class CreateTableStatement extends SqlStatement {
    private InformationSchemaQueryBuilder table, source;
    private ExpressionList columns = new ExpressionList();
    private String tableType;

    public CreateTableStatement(SessionContext context) {
    }

    public CreateTableStatement() {
    }

    /** The column descriptors of CREATE TABLE table (columns). */
    public ExpressionList getColumns() { return columns; }

    public void setColumns(ExpressionList columns) { this.columns = columns; }

    /** LOCAL TEMPORARY, TRANSIENT, ... or null. */
    public String getTableType() { return tableType; }

    public void setTableType(String tableType) { this.tableType = tableType; }

    public InformationSchemaQueryBuilder getTable() { return table; }

    public void setTable(InformationSchemaQueryBuilder table) { this.table = table; }

    public InformationSchemaQueryBuilder getSource() { return source; }

    public void setSource(InformationSchemaQueryBuilder source) { this.source = source; }
}
