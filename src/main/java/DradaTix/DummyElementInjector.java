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
    if (!(n instanceof QueryExpression)) {
      return;
    }

    if (n instanceof CompoundQuery)
    {
      CompoundQuery u = (CompoundQuery) n;
      process(u.getLeft(), vc, pc);
      process(u.getRight(), vc, pc);
      return;
    }

    new NodeResolver(this, errors, vc, pc).resolve(n);

    SimpleQuery s = (SimpleQuery) n;
    if (s.getFrom() != null)
    {
      return;
    }

    if (s.getGroupBy() != null && s.getGroupBy().size() > 0)
    {
      s.setGroupBy(new ExpressionList<GroupingItem>());
    }

    if (s.getOrderBy() != null && s.getOrderBy().size() > 0)
    {
      s.setOrderBy(new ExpressionList<Expression>(), false);
    }

    s.setFrom(InformationSchemaQueryBuilder.table("#DUMMY").build());
  }
}
