/*
 * Base for expression nodes with a left and a right operand. Subclasses supply combine and
 * combineChecked, and this class evaluates both operands, left first, and passes their values to
 * them. setLeft, setRight and replaceChild each drop the cached child list, so getChildren
 * rebuilds it on its next call. Visiting, the constant check and child listing skip a missing
 * operand, but both evaluation paths reject one.
 */
package DradaTix;

import java.util.ArrayList;
import java.util.List;

public abstract class BinaryExpression extends AbstractFunctionNode
{
	private ExpressionNode left, right;
	/**
	 * Lazily built list of the non-null operands, reset to null whenever an operand changes.
	 */
	private List<ExpressionNode> children;
	
	protected BinaryExpression(String txt, SourceInfo sourceInfo) {
		super(txt, sourceInfo);
	}

	void setLeft(ExpressionNode expr) {
		left = expr;
		children = null; // clear cache
	}

	void setRight(ExpressionNode expr) {
		right = expr;
		children = null; // clear cache
	}

	ExpressionNode getLeft() {
		return left;
	}

	ExpressionNode getRight() {
		return right;
	}

	// replace specified child
	@Override
	public void replaceChild(ExpressionNode current, ExpressionNode next) {
		// Both tests run, so a node used on both sides is replaced on both sides.
		if (left == current)
			setLeft(next);
		if (right == current)
			setRight(next);
	}

	@Override
	public boolean isConstant() {
		return ((left == null) || left.isConstant())
				&& ((right == null) || right.isConstant());
	}
	
	@Override
	public void visit(ExpressionVisitor visitor) throws Exception {
		if (left != null)
			left.visit(visitor);
		if (right != null)
			right.visit(visitor);
	}

	// return children nodes
	@Override
	public List<ExpressionNode> getChildren() {
		if (children != null)
            return children;
		// With no operands the cache is still null at this point, so callers get null rather than
		// an empty list.
		if ((left == null) && (right == null))
            return children;
		children = new ArrayList<ExpressionNode>();
		if (left != null)
			children.add(left);
		if (right != null)
			children.add(right);
		return children;
	}

	// evaluate compact expression
	@Override
	protected ExpressionValue compute(EvaluationContext values) throws Exception {
		Checks.verify((left != null) && (right != null), "binary expression without both operands");
		ExpressionValue leftValue = left.evaluate(values);
		ExpressionValue rightValue = right.evaluate(values);
		return combine(leftValue, rightValue);
	}

	// inherited
	@Override
	public ExpressionValue evaluateChecked(EvaluationContext values) throws Exception {
		// Follows the same steps as compute, but recurses through evaluateChecked and finishes
		// with combineChecked.
		Checks.verify((left != null) && (right != null), "binary expression without both operands");
		ExpressionValue leftValue = left.evaluateChecked(values);
		ExpressionValue rightValue = right.evaluateChecked(values);
		return combineChecked(leftValue, rightValue);
	}

	// helper functions
	protected abstract ExpressionValue combine(ExpressionValue left, ExpressionValue right);
	protected abstract ExpressionValue combineChecked(ExpressionValue left, ExpressionValue right);
	
}
