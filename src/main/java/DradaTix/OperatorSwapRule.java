package DradaTix;

class OperatorSwapRule extends ExpressionRewriter
{
    private InformationSchemaQueryBuilder innerOp;
    private InformationSchemaQueryBuilder outerOp;
    
    public OperatorSwapRule(final InformationSchemaQueryBuilder innerOp, final InformationSchemaQueryBuilder outerOp) {
        this.innerOp = innerOp;
        this.outerOp = outerOp;
    }
    
    @Override
    protected Expression rewrite(final Expression node) throws Exception {
        if (node instanceof ComparisonNode) {
            final ComparisonNode cNode = (ComparisonNode)node;
            final Operand lhs = cNode.getLeft();
            final Operand rhs = cNode.getRight();
            if (lhs instanceof UnaryOperatorNode) {
                if (!(rhs instanceof ValueNode)) {
                    return super.rewrite(node);
                }
                final UnaryOperatorNode cmpLhs = (UnaryOperatorNode)lhs;
                final ValueNode cmpRhs = (ValueNode)rhs;
                if (cmpRhs.isWrapped()) {
                    return new ComparisonNode(new UnaryOperatorNode(this.outerOp, cmpLhs.getOperand()), cNode.getOperator(), new UnaryOperatorNode(this.innerOp, cmpLhs.getOperand()));
                }
                if (cmpRhs.isConstant()) {
                    return new ComparisonNode(new UnaryOperatorNode(this.outerOp, cmpLhs.getOperand()), cNode.getOperator(), cmpRhs);
                }
            }
            else if (rhs instanceof UnaryOperatorNode) {
                if (!(lhs instanceof ValueNode)) {
                    return super.rewrite(node);
                }
                final UnaryOperatorNode cmpRhs = (UnaryOperatorNode)rhs;
                final ValueNode cmpLhs2 = (ValueNode)lhs;
                if (cmpLhs2.isWrapped()) {
                    return new ComparisonNode(new UnaryOperatorNode(this.innerOp, cmpRhs.getOperand()), cNode.getOperator(), new UnaryOperatorNode(this.outerOp, cmpRhs.getOperand()));
                }
                if (cmpLhs2.isConstant()) {
                    return new ComparisonNode(new UnaryOperatorNode(this.innerOp, cmpRhs.getOperand()), cNode.getOperator(), cmpLhs2);
                }
            }
            else if (lhs instanceof ValueNode && rhs instanceof ValueNode) {
                final ValueNode vNodeLhs = (ValueNode)lhs;
                final ValueNode vNodeRhs = (ValueNode)rhs;
                if (vNodeLhs.isWrapped() && rhs.isConstant()) {
                    return new ComparisonNode(new UnaryOperatorNode(this.outerOp, vNodeLhs.getWrapped()), cNode.getOperator(), rhs);
                }
                if (vNodeRhs.isWrapped() && lhs.isConstant()) {
                    return new ComparisonNode(new UnaryOperatorNode(this.outerOp, vNodeRhs.getWrapped()), cNode.getOperator(), lhs);
                }
            }
            return super.rewrite(node);
        }
        return super.rewrite(node);
    }
}
