package DradaTix;

/** INSERT INTO table (columns) VALUES ... */
public class StatementContext extends SqlStatement {
    private InformationSchemaQueryBuilder table;
    private ExpressionList values;
    private ExpressionList columns = new ExpressionList(), valueLists = new ExpressionList();

    public StatementContext() {
    }

    public StatementContext(SessionContext context) {
    }

    public InformationSchemaQueryBuilder getTable() { return table; }

    public void setTable(InformationSchemaQueryBuilder table) { this.table = table; }

    /** The column assignments of the row. */
    public ExpressionList getValues() { return values; }

    public void setValues(ExpressionList values) { this.values = values; }

    /** The listed columns, each a ColumnReference bound to its value. */
    public ExpressionList getColumns() { return columns; }

    public void setColumns(ExpressionList columns) { this.columns = columns; }

    /** Without a column list: the rows of values (Expression[]), in the table's column order. */
    public ExpressionList getValueLists() { return valueLists; }

    public void setValueLists(ExpressionList valueLists) { this.valueLists = valueLists; }
}
