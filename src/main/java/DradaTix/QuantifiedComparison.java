/*
 * Parse node for comparing a left expression with any (ANY) or every (ALL) row of a subquery,
 * keeping the operator and the quantifier's text.
 */
package DradaTix;

/** left op ANY|ALL (subquery) */
public class QuantifiedComparison extends ExpressionNode implements Condition {
    private final Expression left;
    final Operator operator;
    final String quantifier;
    private final SelectStatement query;

    public QuantifiedComparison(Expression left, Operator operator, String quantifier, SelectStatement query) {
        this.left = left;
        this.operator = operator;
        this.quantifier = quantifier;
        this.query = query;
    }

    public Expression getLeft() { return left; }

    public SelectStatement getQuery() { return query; }
}
