package DradaTix;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the expression tree nodes: children, evaluation, visiting, cloning.
 */
public class ExpressionNode extends SqlNode implements Expression {
    private ExpressionNode operand;
    private ExpressionValue value;
    private String name;
    protected final FunctionElement parent;
    /**
     * Fixed at construction.
     */
    protected final int type, dataType;

    public ExpressionNode() {
        // No operand and no value: not constant, and compute returns null.
        this(null, null, null, null, 0, 0);
    }

    public ExpressionNode(ExpressionNode operand, ExpressionValue value, String name, FunctionElement parent, int type, int dataType) {
        this.operand = operand;
        this.value = value;
        this.name = name;
        this.parent = parent;
        this.type = type;
        this.dataType = dataType;
    }

    @Override
    public String getName() { return name; }

    protected void setName(String name) { this.name = name; }

    /**
     * A new list on each call, so changing it does not change the node; nodes with more children
     * override this.
     */
    public List<ExpressionNode> getChildren() {
        List<ExpressionNode> l = new ArrayList<>();
        if (operand != null)
            l.add(operand);
        return l;
    }

    public void replaceChild(ExpressionNode current, ExpressionNode next) {
        // Matches by identity; an equal but distinct node is not replaced.
        if (operand == current)
            operand = next;
    }

    @Override
    public boolean isConstant() {
        List<ExpressionNode> children = getChildren();
        // A leaf is constant only when it has a value; a node with children is constant when all
        // of them are.
        if (children == null || children.isEmpty())
            return value != null;
        for (ExpressionNode c : children)
            if (!c.isConstant())
                return false;
        return true;
    }

    public boolean isFlattened() { return true; }

    public void visit(ExpressionVisitor visitor) throws Exception {
        // Pre-order: the node is visited before its children.
        visitor.visit(this);
        for (ExpressionNode c : getChildren())
            c.visit(visitor);
    }

    public ExpressionValue evaluate(EvaluationContext context) throws Exception {
        return compute(context);
    }

    /**
     * Both evaluate methods go through compute, so overriding compute changes both.
     */
    public ExpressionValue evaluateChecked(EvaluationContext context) throws Exception {
        return compute(context);
    }

    protected ExpressionValue compute(EvaluationContext context) throws Exception {
        // The operand takes precedence over the stored value.
        return operand != null ? operand.evaluate(context) : value;
    }
}
