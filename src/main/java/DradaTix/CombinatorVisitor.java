/*
 * Recurses through nested OR/AND combinators and runs a fresh CriteriaProcessor on each accepted
 * criteria leaf. Each leaf gets its own SessionContext. A failing leaf adds its exception to the
 * shared list, so the remaining branches still get processed.
 */
package DradaTix;

import java.util.List;

/** Minimizes each branch of an OR. */
class CombinatorVisitor extends CriteriaVisitor {
    CombinatorVisitor(VisitorSettings settings, List<Exception> exceptions) {
        super(VisitorType.MinimizeCriteria, settings, exceptions);
    }

    void visitWithRoot(ExpressionNode node, ExpressionNode root, NodeContext context) {
        // The root is stored before the children are visited, and nested combinators pass it on
        // unchanged.
        this.root = root;
        for (ExpressionNode child : node.getChildren())
            if (accepts(child))
                visit(child, context);
    }

    @Override
    public void visit(ExpressionNode node, NodeContext context) {
        if (isCombinator(node))
            visitWithRoot(node, root, context);
        else
            try {
                new CriteriaProcessor(false).process(new SessionContext(node));
            } catch (Exception ex) {
                exceptions.add(ex);
            }
    }

    /**
     * Children that are neither criteria nor combinators are skipped.
     */
    @Override
    protected boolean accepts(ExpressionNode node) {
        return isCriteria(node) || isCombinator(node);
    }
}
