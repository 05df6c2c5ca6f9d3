/*
 * Holds the PARTITION BY expressions and ORDER BY items of an OVER clause exactly as the caller
 * passed them, with no copying or checks, null included.
 */
package DradaTix;

/** OVER (PARTITION BY ... ORDER BY ...) */
public class WindowSpec {
    private final ExpressionList<Expression> partitionBy;
    private final ExpressionList<OrderItem> orderBy;

    public WindowSpec(ExpressionList<Expression> partitionBy, ExpressionList<OrderItem> orderBy) {
        this.partitionBy = partitionBy;
        this.orderBy = orderBy;
    }

    public ExpressionList<Expression> getPartitionBy() { return partitionBy; }

    public ExpressionList<OrderItem> getOrderBy() { return orderBy; }
}
