/*
 * Walks an expression tree and replaces matching children with the shared TRUE condition. The
 * walker's matches test decides when a PredicateWalker is given, otherwise isTrue. A replaced
 * child is not searched further but is passed to the TreeWalker's visit; every other child is
 * searched recursively.
 */
package DradaTix;

import java.util.List;

/** Replaces the comparisons of constants that always hold by TRUE, telling the walker about each. */
class PredicateMapper {
    private final PredicateWalker parent;
    private final List<Exception> errors;

    PredicateMapper(PredicateWalker parent, List<Exception> errors) {
        this.parent = parent;
        this.errors = errors;
    }

    void map(ExpressionNode node, TreeWalker walker, DbContext dbc) {
        for (ExpressionNode child : node.getChildren()) {
            if (parent != null ? parent.matches(child) : isTrue(child)) {
                node.replaceChild(child, (ExpressionNode) Conditions.TRUE);
                if (walker != null)
                    walker.visit(child);
            } else
                map(child, walker, dbc);
        }
    }

    /**
     * True only for a comparison of two constant, non-null values of the same type whose order
     * satisfies the operator. E.g. 3 > 2 gives d > 0, true for BIGGER. Any operator not listed
     * gives false.
     */
    static boolean isTrue(ExpressionNode node) {
        if (!(node instanceof ComparisonNode))
            return false;
        ComparisonNode c = (ComparisonNode) node;
        if (!(c.getLeft() instanceof ValueNode && c.getRight() instanceof ValueNode && c.getLeft().isConstant() && c.getRight().isConstant()))
            return false;
        Literals l = c.getLeft().getValue(), r = c.getRight().getValue();
        if (l.isNull() || r.isNull() || l.getType() != r.getType())
            return false;
        int d = l.compareTo(r);
        switch (c.getOperator()) {
        case EQUAL: return d == 0;
        case NOT_EQUAL: return d != 0;
        case BIGGER: return d > 0;
        case SMALLER: return d < 0;
        case BIGGER_EQUAL: return d >= 0;
        case SMALLER_EQUAL: return d <= 0;
        default: return false;
        }
    }
}
