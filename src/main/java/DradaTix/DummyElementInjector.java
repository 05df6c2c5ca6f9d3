/*
 * Walks select statements and gives any simple select without a FROM a #DUMMY source, first
 * emptying a non-empty GROUP BY or ORDER BY. Set operations recurse into both sides, and nodes
 * that are not select statements are ignored.
 */
package DradaTix;

import java.util.List;

/**
 * Adds a #DUMMY source to simple queries that have none
 **/
final class DummyElementInjector extends QueryVisitor
{
  public DummyElementInjector(QueryVisitor parent, List<Exception> errors) {
    super(parent, errors);
  }

  @Override
  public void process(QueryNode n, VisitorContext vc, ParserContext pc) throws Exception
  {
    if (!(n instanceof SelectStatement)) {
      return;
    }

    if (n instanceof SetOperationStatement)
    {
      SetOperationStatement u = (SetOperationStatement) n;
      process(u.getLeft(), vc, pc);
      process(u.getRight(), vc, pc);
      return;
    }

    // Resolution runs before the FROM check, so statements that already have a source are still
    // resolved before returning.
    new NodeResolver(this, errors, vc, pc).resolve(n);

    SelectStatement s = (SelectStatement) n;
    if (s.getFrom() != null)
    {
      return;
    }

    if (s.getGroupBy() != null && s.getGroupBy().size() > 0)
    {
      s.setGroupBy(new ExpressionList<Expression>());
    }

    if (s.getOrderBy() != null && s.getOrderBy().size() > 0)
    {
      s.setOrderBy(new ExpressionList<Expression>(), false);
    }

    s.setFrom(InformationSchemaQueryBuilder.named("#DUMMY").build());
  }
}
