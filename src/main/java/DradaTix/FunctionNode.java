/*
 * Represents a function call in the expression tree, with its argument list and an optional
 * window. Tree walks see only the arguments that are ExpressionNodes, and those arguments can be
 * swapped in place.
 */
package DradaTix;

import java.util.ArrayList;
import java.util.List;

/** A function call: name, arguments, optional alias and OVER window. */
public class FunctionNode extends BaseExpression {
    private ExpressionList<Expression> arguments;
    WindowSpec window;

    public FunctionNode(String name, ExpressionList arguments) {
        this(name, null, arguments);
    }

    public FunctionNode(String name, String alias, ExpressionList arguments) {
        super(name, alias);
        // A null list becomes an empty one, so the other methods never meet a null list.
        this.arguments = arguments == null ? new ExpressionList<>() : arguments;
    }

    /** name(arguments) OVER (...) */
    public FunctionNode(String name, ExpressionList arguments, WindowSpec over) {
        this(name, null, arguments);
        this.window = over;
    }

    public ExpressionList<Expression> getArguments() { return arguments; }

    public WindowSpec getWindowSpec() { return window; }

    @Override
    public List<ExpressionNode> getChildren() {
        List<ExpressionNode> l = new ArrayList<>();
        // Arguments that are not ExpressionNodes are left out, which hides them from tree walks.
        for (Expression e : arguments)
            if (e instanceof ExpressionNode)
                l.add((ExpressionNode) e);
        return l;
    }

    @Override
    public void replaceChild(ExpressionNode current, ExpressionNode next) {
        int i = arguments.indexOf(current);
        // If the child is not found, indexOf gives -1 and the list stays unchanged.
        if (i >= 0)
            arguments.set(i, next);
    }

    @Override
    public boolean isConstant() {
        // A call with no arguments is never treated as constant, whatever the base class decides.
        return !arguments.isEmpty() && super.isConstant();
    }

    @Override
    public Object clone() {
        FunctionNode f = (FunctionNode) super.clone();
        // The clone gets its own list, so replacing a child in one node leaves the other
        // unchanged. The argument objects and the window are still shared.
        f.arguments = new ExpressionList<>();
        f.arguments.addAll(arguments);
        return f;
    }
}
