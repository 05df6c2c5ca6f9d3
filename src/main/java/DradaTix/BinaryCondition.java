/*
 * Keeps a condition's two operands and exposes them as a child list for tree walks, where only
 * operands that are ExpressionNodes appear, and lets a walker swap a child.
 */
package DradaTix;

import java.util.ArrayList;
import java.util.List;

/** A condition of two operands, left op right: the operands are its children. */
public abstract class BinaryCondition extends ExpressionNode implements Condition {
    private Expression left, right;

    protected BinaryCondition(Expression left, Expression right) {
        this.left = left;
        this.right = right;
    }

    public Expression getLeft() { return left; }

    public Expression getRight() { return right; }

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
        // Matching is by reference, not equals, and if one node is both operands, both sides are
        // replaced.
        if (left == current)
            left = next;
        if (right == current)
            right = next;
    }
}
