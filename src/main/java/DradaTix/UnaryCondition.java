/*
 * Puts the operand, cast to ExpressionNode, in as the node's first child, which getOperand reads
 * back.
 */
package DradaTix;

/** NOT condition */
public class UnaryCondition extends ExpressionNode implements Condition {
    public UnaryCondition(Expression operand) {
        super((ExpressionNode) operand, null, "NOT", null, 0, 0);
    }

    public Expression getOperand() { return getChildren().get(0); }
}
