/*
 * Holds a DELETE statement's target table and WHERE condition, both set through setters.
 */
package DradaTix;

/** DELETE FROM table WHERE condition */
public class DeleteStatement extends SqlStatement {
    private InformationSchemaQueryBuilder table;
    private Condition where;

    /**
     * Overrides the inherited getter; the table is null until setTable is called.
     */
    @Override
    public InformationSchemaQueryBuilder getTable() { return table; }

    public void setTable(InformationSchemaQueryBuilder table) { this.table = table; }

    /**
     * Null when no WHERE condition has been set.
     */
    public Condition getWhereCondition() { return where; }

    public void setWhereCondition(Condition where) { this.where = where; }
}
