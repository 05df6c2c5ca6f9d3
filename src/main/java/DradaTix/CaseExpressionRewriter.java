/*
 * Makes CASE functions used as conditions compare explicitly. In a WHERE clause, a CASE ending in
 * a comparison gains trailing 1 and 0 arguments. CASE operands of logical nodes become CASE = 1,
 * and CASE IS NULL becomes CASE = 0. Both overrides then hand the node, replaced or not, to the
 * base rewriter.
 */
package DradaTix;

/**
 * Rewrites CASE expressions used as conditions into explicit comparisons with 1.
 */
public class CaseExpressionRewriter extends BaseRewriter {
    @Override
    protected BaseExpression rewriteExpression(BaseExpression expr) throws Exception {
        if (this.mode == ClauseType.Where && isCaseExpression(expr)) {
            FunctionNode function = (FunctionNode) expr;
            ExpressionList args = function.getArguments();
            int size = args.size();
            // Example: a CASE with 4 arguments whose fourth is a comparison ends up with 6, the
            // last two being 1 and 0; an odd count or zero arguments is left alone.
            if (size > 0 && size % 2 == 0) {
                Expression last = (Expression) args.get(args.size() - 1);
                if (last instanceof ComparisonNode) {
                    args.add(new ValueNode(ValueType.NUMBER, "1"));
                    args.add(new ValueNode(ValueType.NUMBER, "0"));
                }
            }
        }
        return super.rewriteExpression(expr);
    }

    @Override
    protected Condition rewriteNode(Condition node) throws Exception {
        if (node instanceof LogicalNode) {
            LogicalNode bn = (LogicalNode) node;
            Expression left = toEqualityCheck(bn.getLeft());
            Expression right = toEqualityCheck(bn.getRight());
            // A new LogicalNode is built only when a side was replaced, so unchanged nodes keep
            // their identity.
            if (left != bn.getLeft() || right != bn.getRight()) {
                node = new LogicalNode(left, bn.getOperator(), right);
            }
        } else if (node instanceof ComparisonNode) {
            ComparisonNode cn = (ComparisonNode) node;
            // The right side is compared by reference, so only the shared ValueNode.nullValue()
            // instance matches.
            if (isCaseExpression(cn.getLeft())
                    && cn.getOperator() == Operator.IS
                    && cn.getRight() == ValueNode.nullValue()) {
                node = new ComparisonNode(cn.getLeft(), Operator.EQUAL, new ValueNode(ValueType.NUMBER, "0"));
            }
        }
        return super.rewriteNode(node);
    }

    private Expression toEqualityCheck(Expression e) {
        if (isCaseExpression(e)) {
            e = new ComparisonNode(e, Operator.EQUAL, new ValueNode(ValueType.NUMBER, "1"));
        }
        return e;
    }

    private boolean isCaseExpression(Expression e) {
        if (e instanceof FunctionNode && StringUtils.equalsIgnoreCase("CASE", ((FunctionNode) e).getName())) {
            return true;
        }
        return false;
    }
}
