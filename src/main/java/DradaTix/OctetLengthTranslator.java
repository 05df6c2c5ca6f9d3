/*
 * Rewrites a one-argument LENGTH call as OCTET_LENGTH with the same arguments; canRewrite picks
 * out these calls, and rewrite builds the replacement.
 */
package DradaTix;

final class OctetLengthTranslator implements ExpressionRewriter
{
  @Override
  public Expression rewrite(BaseExpression expr) throws Exception
  {
    FunctionNode f = (FunctionNode) expr;
    FunctionNode replacement = null;

    if (f.hasAlias())
    {
      // use specified name
      replacement = new FunctionNode("OCTET_LENGTH", f.getAlias(), f.getArguments());
    }
    else
    {
      // With no alias, LENGTH is passed as the alias, so the result keeps that name.
      replacement = new FunctionNode("OCTET_LENGTH", "LENGTH", f.getArguments());
    }
    return replacement;
  }

  @Override
  public boolean canRewrite(BaseExpression expr)
  {
    if (!(expr instanceof FunctionNode))
    {
      return false;
    }

    FunctionNode f = (FunctionNode) expr;
    return (StringUtils.equalsIgnoreCase("LENGTH", f.getName()) && 1 == f.getArguments().size());
  }
}
