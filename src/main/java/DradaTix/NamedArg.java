/*
 * Argument expression with an optional name; its wrapped expression is its only child, and only
 * when that expression is an ExpressionNode.
 */
package DradaTix;

import java.util.ArrayList;
import java.util.List;

/** A function or procedure argument, named (name => value) or positional (null name). */
public class NamedArg extends BaseExpression {
    private Expression expression;

    public NamedArg(String name, Expression expression) {
        super(name, null);
        this.expression = expression;
    }

    @Override
    public Expression getExpression() { return expression; }

    @Override
    public List<ExpressionNode> getChildren() {
        List<ExpressionNode> l = new ArrayList<>();
        if (expression instanceof ExpressionNode)
            l.add((ExpressionNode) expression);
        return l;
    }

    @Override
    public void replaceChild(ExpressionNode current, ExpressionNode next) {
        // Replacement matches by identity, so only the exact current child object is swapped; any
        // other argument leaves the expression unchanged.
        if (expression == current)
            expression = next;
    }
}
