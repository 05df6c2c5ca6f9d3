/*
 * Keeps the ORDER BY items of a WITHIN GROUP clause exactly as they were passed in, null included.
 */
package DradaTix;

/** WITHIN GROUP (ORDER BY ...) */
public class WithinGroupClause {
    private final ExpressionList<OrderItem> orderBy;

    public WithinGroupClause(ExpressionList<OrderItem> orderBy) {
        this.orderBy = orderBy;
    }

    public ExpressionList<OrderItem> getOrderBy() { return orderBy; }
}
