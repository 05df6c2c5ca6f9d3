/*
 * Holds one ORDER BY entry: an expression node built from the sorted expression, which must be an
 * ExpressionNode because the constructor casts it. getExpression returns the node's first child,
 * and the descending flag is kept beside it.
 */
package DradaTix;

/** An ORDER BY item. */
public class OrderItem extends ExpressionNode {
    private final boolean descending;

    public OrderItem(Expression expression, boolean descending) {
        super((ExpressionNode) expression, null, null, null, 0, 0);
        this.descending = descending;
    }

    public Expression getExpression() { return getChildren().get(0); }

    @Override
    public boolean isDescending() { return descending; }
}
