package DradaTix;

/** EXISTS (subquery) */
public class ExistsCondition extends ExpressionNode implements Condition {
    /**
     * Holds only the subquery; EXISTS has no left operand.
     */
    private final SelectStatement query;

    public ExistsCondition(SelectStatement query) { this.query = query; }

    public SelectStatement getQuery() { return query; }
}
