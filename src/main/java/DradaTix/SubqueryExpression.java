package DradaTix;

/** A SELECT used as a value. */
public class SubqueryExpression extends ExpressionNode {
    private final SelectStatement query;

    public SubqueryExpression(SelectStatement query) { this.query = query; }

    public SelectStatement getQuery() { return query; }
}
