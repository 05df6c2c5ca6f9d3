/*
 * Rewriter that matches function nodes whose name equals the pattern, ignoring case, and returns
 * them unchanged. setPattern must run before matching.
 */
package DradaTix;

public abstract class NameFilter implements ExpressionRewriter
{
	private String pattern;
	
	@Override
	public Expression rewrite(BaseExpression node) throws Exception
	{
		return node;
	}

	@Override
	public boolean matches(BaseExpression node)
	{
		if(node instanceof FunctionNode)
			return StringUtils.equalsIgnoreCase(node.getName(), pattern);
		return false;
	}

	public void setPattern(String pattern)
	{
		this.pattern = pattern;
	}
}
