/*
 * Binary condition joining two expressions with AND or OR; the operator is fixed at construction.
 */
package DradaTix;

/** left AND|OR right */
public class LogicalNode extends BinaryCondition {
    private final LogicalOperator operator;

    public LogicalNode(Expression left, LogicalOperator operator, Expression right) {
        super(left, right);
        this.operator = operator;
    }

    public LogicalOperator getOperator() { return operator; }
}
