/*
 * Rewrites comparison nodes so that their column references are bound to the outer or inner table
 * given at construction. Where one side is a column or identifier and the other a constant, the
 * result puts the outer-table column on the left, mirroring the operator when the sides are
 * swapped. Nodes that match none of these shapes are passed to the base rewriter.
 */
package DradaTix;

class OperatorSwapRule extends BaseRewriter
{
    private InformationSchemaQueryBuilder innerTable;
    private InformationSchemaQueryBuilder outerTable;
    
    public OperatorSwapRule(final InformationSchemaQueryBuilder innerTable, final InformationSchemaQueryBuilder outerTable) {
        this.innerTable = innerTable;
        this.outerTable = outerTable;
    }
    
    @Override
    protected Expression rewrite(final Expression node) throws Exception {
        if (node instanceof ComparisonNode) {
            final ComparisonNode cNode = (ComparisonNode)node;
            final Expression lhs = cNode.getLeft();
            final Expression rhs = cNode.getRight();
            if (lhs instanceof ColumnReference) {
                if (!(rhs instanceof ValueNode)) {
                    return super.rewrite(node);
                }
                final ColumnReference cmpLhs = (ColumnReference)lhs;
                final ValueNode cmpRhs = (ValueNode)rhs;
                if (cmpRhs.isIdentifier()) {
                    // Both new columns take the left column's name, so x = y becomes outer.x =
                    // inner.x; the identifier's own name is not used.
                    return new ComparisonNode(new ColumnReference(this.outerTable, cmpLhs.getName()), cNode.getOperator(), new ColumnReference(this.innerTable, cmpLhs.getName()));
                }
                if (cmpRhs.isConstant()) {
                    return new ComparisonNode(new ColumnReference(this.outerTable, cmpLhs.getName()), cNode.getOperator(), cmpRhs);
                }
            }
            else if (rhs instanceof ColumnReference) {
                if (!(lhs instanceof ValueNode)) {
                    return super.rewrite(node);
                }
                final ColumnReference cmpRhs = (ColumnReference)rhs;
                final ValueNode cmpLhs2 = (ValueNode)lhs;
                if (cmpLhs2.isIdentifier()) {
                    // The side order is kept, so the operator is kept too: the inner-table column
                    // stands where the identifier was.
                    return new ComparisonNode(new ColumnReference(this.innerTable, cmpRhs.getName()), cNode.getOperator(), new ColumnReference(this.outerTable, cmpRhs.getName()));
                }
                if (cmpLhs2.isConstant()) {
                    // The constant moves to the right, so the operator is mirrored: 5 < x becomes
                    // outer.x > 5.
                    return new ComparisonNode(new ColumnReference(this.outerTable, cmpRhs.getName()), mirror(cNode.getOperator()), cmpLhs2);
                }
            }
            else if (lhs instanceof ValueNode && rhs instanceof ValueNode) {
                final ValueNode vNodeLhs = (ValueNode)lhs;
                final ValueNode vNodeRhs = (ValueNode)rhs;
                // With no column reference on either side, the identifier's name becomes the
                // outer-table column.
                if (vNodeLhs.isIdentifier() && rhs.isConstant()) {
                    return new ComparisonNode(new ColumnReference(this.outerTable, vNodeLhs.getName()), cNode.getOperator(), rhs);
                }
                if (vNodeRhs.isIdentifier() && lhs.isConstant()) {
                    return new ComparisonNode(new ColumnReference(this.outerTable, vNodeRhs.getName()), mirror(cNode.getOperator()), lhs);
                }
            }
            // Comparisons that match no case above, such as two column references or two
            // constants, reach here.
            return super.rewrite(node);
        }
        return super.rewrite(node);
    }

    /** The operator that keeps a comparison's meaning when its two sides change places. */
    private static Operator mirror(final Operator op) {
        // Any operator not listed, such as equality, is returned unchanged.
        switch (op) {
            case BIGGER: return Operator.SMALLER;
            case SMALLER: return Operator.BIGGER;
            case BIGGER_EQUAL: return Operator.SMALLER_EQUAL;
            case SMALLER_EQUAL: return Operator.BIGGER_EQUAL;
            default: return op;
        }
    }
}
