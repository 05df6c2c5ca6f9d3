package DradaTix;

import java.util.ArrayList;
import java.util.List;

/** left AND|OR right */
public class LogicalNode extends ExpressionNode implements Condition {
    private Expression left, right;
    private final LogicalOperator operator;

    public LogicalNode(Expression left, LogicalOperator operator, Expression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Expression getLeft() { return left; }

    public Expression getRight() { return right; }

    public LogicalOperator getOperator() { return operator; }

    @Override
    public List<ExpressionNode> getChildren() {
        List<ExpressionNode> l = new ArrayList<>();
        l.add((ExpressionNode) left);
        l.add((ExpressionNode) right);
        return l;
    }

    @Override
    public void replaceChild(ExpressionNode current, ExpressionNode next) {
        if (left == current)
            left = next;
        if (right == current)
            right = next;
    }
}
