/*
 * Records one occurrence of a column expression inside a clause scope, together with the table
 * source it belongs to. Package-visible flags describe the clause context (condition, join,
 * grouping, window function, excluded, validated). Code in the package sets them directly; getters
 * and setValidated expose them.
 */
package DradaTix;

/** One place a column is used in a query, and in what kind of clause. */
public class ColumnNode extends ClauseNode implements ExpressionHolder {
    private final Expression expression;
    private final InformationSchemaQueryBuilder tableSource;
    boolean inCondition, joinCondition, excluded, inGrouping, inWindowFunction, validated;

    public ColumnNode(ScopeNode parent, Expression expression, InformationSchemaQueryBuilder tableSource) {
        super(parent);
        this.expression = expression;
        this.tableSource = tableSource;
    }

    public Expression getExpression() { return expression; }

    /**
     * Returns the same expression as getExpression, so ExpressionHolder callers see the column
     * itself.
     */
    @Override
    public Expression getValueExpression() { return expression; }

    public InformationSchemaQueryBuilder getTableSource() { return tableSource; }

    /**
     * The column name is read from the expression each time rather than stored.
     */
    public String getColumnName() { return expression.getName(); }

    public boolean isInCondition() { return inCondition; }

    public boolean isJoinCondition() { return joinCondition; }

    public boolean isExcluded() { return excluded; }

    public boolean isInGrouping() { return inGrouping; }

    public boolean isInWindowFunction() { return inWindowFunction; }

    public void setValidated(boolean validated) { this.validated = validated; }
}
