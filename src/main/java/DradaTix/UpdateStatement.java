package DradaTix;

/** UPDATE table SET column = value, ... WHERE condition */
public class UpdateStatement extends SqlStatement {
    private InformationSchemaQueryBuilder table;
    private ExpressionList assignments = new ExpressionList();
    private Condition where;

    @Override
    public InformationSchemaQueryBuilder getTable() { return table; }

    public void setTable(InformationSchemaQueryBuilder table) { this.table = table; }

    /** The SET columns, each a ColumnReference bound to its value. */
    public ExpressionList getAssignments() { return assignments; }

    public Condition getWhereCondition() { return where; }

    public void setWhereCondition(Condition where) { this.where = where; }
}
