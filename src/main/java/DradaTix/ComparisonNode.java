package DradaTix;

import java.util.ArrayList;
import java.util.List;

/** left op right */
public class ComparisonNode extends ExpressionNode implements Condition {
    private Expression left, right;
    private final Operator operator;

    public ComparisonNode(Expression left, Operator operator, Expression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Expression getLeft() { return left; }

    public Expression getRight() { return right; }

    public Operator getOperator() { return operator; }

    public String getOperatorText() { return operator == null ? null : operator.sql; }

    /** The name of the left operand (the column compared). */
    public String getColumnName() { return left == null ? null : left.getName(); }

    @Override
    public List<ExpressionNode> getChildren() {
        List<ExpressionNode> l = new ArrayList<>();
        for (Expression e : new Expression[] { left, right })
            if (e instanceof ExpressionNode)
                l.add((ExpressionNode) e);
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
