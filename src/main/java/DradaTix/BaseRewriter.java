/*
 * Rewrites expression trees bottom up. rewrite(ClauseType, Expression) records the clause in mode,
 * then visits children before their parent and replaces each child whose rewrite returns a new
 * object. Each node then passes through a hook: rewriteNode for conditions, rewriteExpression for
 * named expressions. Both hooks return the node unchanged unless a subclass overrides them.
 * rewrite(SessionContext) applies this to the WHERE condition of an UPDATE or DELETE.
 */
package DradaTix;

/**
 * Rewrites an expression tree bottom up: named expressions through
 * rewriteExpression, conditions through rewriteNode.
 */
public abstract class BaseRewriter {
    /** The clause being rewritten. */
    protected ClauseType mode;

    /**
     * mode is set before the walk, so hooks can tell which clause they are in.
     */
    public Expression rewrite(ClauseType clause, Expression node) throws Exception {
        mode = clause;
        return rewrite(node);
    }

    protected Expression rewrite(Expression node) throws Exception {
        if (node instanceof ExpressionNode)
            for (ExpressionNode child : ((ExpressionNode) node).getChildren()) {
                Expression r = rewrite(child);
                // Replacement happens only when the rewrite returned a different object; returning
                // the same child leaves the tree untouched.
                if (r != child)
                    ((ExpressionNode) node).replaceChild(child, (ExpressionNode) r);
            }
        // A node that is a Condition goes to rewriteNode only and never reaches rewriteExpression.
        if (node instanceof Condition)
            return rewriteNode((Condition) node);
        if (node instanceof BaseExpression)
            return rewriteExpression((BaseExpression) node);
        return node;
    }

    /** Rewrites the WHERE condition of an UPDATE or DELETE. */
    public void rewrite(SessionContext statement) throws Exception {
        // A statement that is neither UPDATE nor DELETE is left as it is; a null WHERE condition
        // passes through the walk and comes back null.
        mode = ClauseType.Where;
        SqlStatement s = statement.getParseTree();
        if (s instanceof UpdateStatement)
            ((UpdateStatement) s).setWhereCondition((Condition) rewrite(((UpdateStatement) s).getWhereCondition()));
        else if (s instanceof DeleteStatement)
            ((DeleteStatement) s).setWhereCondition((Condition) rewrite(((DeleteStatement) s).getWhereCondition()));
    }

    protected BaseExpression rewriteExpression(BaseExpression expr) throws Exception {
        return expr;
    }

    protected Condition rewriteNode(Condition node) throws Exception {
        return node;
    }
}
