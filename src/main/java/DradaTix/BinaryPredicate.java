/*
 * Wraps a logical node so that the predicate's sides and children are read and rewritten through
 * that node. The predicate itself holds only the entity it belongs to and a condition that
 * subclasses set; once that condition is set, the predicate counts as constant. analyze walks down
 * through nested predicates, while combine and combineEvidence are left to subclasses.
 */
package DradaTix;

import java.util.List;

/**
 * A predicate over the two sides of a logical node, with the truth value
 * analysis finds for it (null while unknown).
 */
public abstract class BinaryPredicate extends ExpressionNode implements Condition {
    private final ExpressionEntity entity;
    private final LogicalNode expression;
    private Condition condition;

    protected BinaryPredicate(String name, ExpressionEntity entity, LogicalNode expression) {
        super(null, null, name, null, 0, 0);
        this.entity = entity;
        this.expression = expression;
    }

    public LogicalNode getExpression() { return expression; }

    public Expression getLeft() { return expression.getLeft(); }

    public Expression getRight() { return expression.getRight(); }

    @Override
    public Condition getCondition() { return condition; }

    protected void setCondition(Condition condition) { this.condition = condition; }

    @Override
    public List<ExpressionNode> getChildren() { return expression.getChildren(); }

    @Override
    public void replaceChild(ExpressionNode current, ExpressionNode next) { expression.replaceChild(current, next); }

    /** Analyzes the sides first. */
    public void analyze(AnalysisContext context) throws Exception {
        // Only sides that are BinaryPredicates are analyzed, depth first; a side of any other kind
        // is left untouched.
        for (Expression side : new Expression[] { getLeft(), getRight() })
            if (side instanceof BinaryPredicate)
                ((BinaryPredicate) side).analyze(context);
    }

    protected abstract Condition combine(Condition left, Condition right);

    protected abstract Condition combineEvidence(Condition left, Condition right);

    @Override
    public boolean isConstant() { return condition != null; }

    public boolean isPredicate() { return false; }

    public boolean hasSource() { return entity != null && entity.getSource() != null; }

    /**
     * Null when there is no entity or the entity has no source, so callers must handle a missing
     * catalog.
     */
    public String getCatalog() { return hasSource() ? entity.getSource().getCatalog() : null; }
}
