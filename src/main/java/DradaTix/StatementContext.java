package DradaTix;

/** INSERT INTO table (columns) VALUES ... */
public class StatementContext extends SqlStatement {
    private InformationSchemaQueryBuilder table;
    private ExpressionList values;

    public StatementContext() {
    }

    public StatementContext(SessionContext context) {
    }

    public InformationSchemaQueryBuilder getTable() { return table; }

    public void setTable(InformationSchemaQueryBuilder table) { this.table = table; }

    /** The column assignments of the row. */
    public ExpressionList getValues() { return values; }

    public void setValues(ExpressionList values) { this.values = values; }
}
