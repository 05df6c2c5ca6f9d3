/*
 * Walks a condition tree top-down and hands each node that accepts approves to visit. Once visit
 * is called for a node, its children are not walked. Nodes that are not accepted are descended
 * into. Subclasses define accepts and visit, typically with isCriteria and isCombinator. The
 * exception list is the caller's own list object, so anything added to it is visible to the
 * caller.
 */
package DradaTix;

import java.util.List;

/**
 * A pass over a condition tree that hands its criteria (comparisons and AND chains)
 * and combinators (OR) to visit; errors are collected.
 */
public abstract class CriteriaVisitor {
    protected final VisitorType type;
    protected final VisitorSettings settings;
    protected final List<Exception> exceptions;
    protected ExpressionNode root;

    protected CriteriaVisitor(VisitorType type, VisitorSettings settings, List<Exception> exceptions) {
        this.type = type;
        this.settings = settings;
        this.exceptions = exceptions;
    }

    /**
     * Stores the root before walking, so visit can look at the whole tree.
     */
    public void walk(ExpressionNode root, NodeContext context) {
        this.root = root;
        walkNode(root, context);
    }

    private void walkNode(ExpressionNode node, NodeContext context) {
        // An accepted node's subtree is skipped, so for an AND that is accepted, the comparisons
        // inside it are not visited separately.
        if (accepts(node))
            visit(node, context);
        else
            for (ExpressionNode child : node.getChildren())
                walkNode(child, context);
    }

    public abstract void visit(ExpressionNode node, NodeContext context);

    protected abstract boolean accepts(ExpressionNode node);

    protected boolean isCriteria(ExpressionNode node) {
        return node instanceof ComparisonNode || operatorOf(node) == LogicalOperator.And;
    }

    protected boolean isCombinator(ExpressionNode node) {
        return operatorOf(node) == LogicalOperator.Or;
    }

    /**
     * Unwraps a LogicalExpression to its LogicalNode and passes a LogicalNode through. Anything
     * else gives null, which is how callers tell a logical node from other nodes.
     */
    static LogicalNode logicalNode(Object node) {
        if (node instanceof LogicalExpression)
            return ((LogicalExpression) node).getExpression();
        return node instanceof LogicalNode ? (LogicalNode) node : null;
    }

    /**
     * Null for non-logical nodes, so isCriteria and isCombinator are false for them unless the
     * node is a ComparisonNode.
     */
    private static LogicalOperator operatorOf(ExpressionNode node) {
        LogicalNode l = logicalNode(node);
        return l == null ? null : l.getOperator();
    }
}
