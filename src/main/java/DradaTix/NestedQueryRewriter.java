/*
 * Rewrites a SELECT by removing its limit and offset, optionally turning a plain select into an
 * immediate NestedSelect with its limit registered in the rewrite state, then wrapping the result
 * under a table alias with the original limit. Non-select statements yield null.
 */
package DradaTix;

public class NestedQueryRewriter extends QueryRewriter {
  public NestedQueryRewriter(RewriteContext context) {
    super(context);
  }

  @Override
  public boolean isCacheable() {
    return false;
  }

  /**
   * Recursive; only FunctionNode arguments are searched, so a subquery below another kind of
   * expression is not found.
   */
  private static boolean containsSubquery(FunctionNode node) {
    if (SubqueryDetector.isSubqueryFunction(node.getName())) {
      return true;
    }
    for (Expression child : node.getArguments()) {
      if (child instanceof FunctionNode && containsSubquery((FunctionNode) child)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks top-level FunctionNode columns only and returns false at the first one containing a
   * subquery.
   */
  private static boolean hasNoSubqueries(ExpressionList<BaseExpression> columns) {
    for (BaseExpression column : columns) {
      if (column instanceof FunctionNode) {
        if (containsSubquery(((FunctionNode) column))) {
          return false;
        }
      }
    }
    return true;
  }

  @Override
  protected QueryNode rewriteQuery(RewriteContext context, RewriteState rewriteState) throws Exception {
    SqlStatement statement = context.getStatement();
    if (!(statement instanceof SelectStatement)) {
      return null;
    }
    SelectStatement select = (SelectStatement) context.getStatement().clone();
    Expression originalOffset = select.getOffset();
    Expression limitNode = select.getLimit();

    // the offset is ignored when the target does not support it
    boolean ignoreOffset = originalOffset != null
            && context.getFeature(Capability.Offset) == null;

    select.setLimit(null);
    select.setOffset(null);

    if (!ignoreOffset) {
      Object limitValue = context.resolveValue(statement.getKey());
      // Nesting happens only when the value resolved for the statement key is a resolved
      // BoundValue and the offset is not being ignored.
      if (limitValue instanceof BoundValue && ((BoundValue) limitValue).isResolved()) {
        // only a plain select without further clauses or subqueries is nested immediately
        if (limitNode != null && !select.isDistinct() && originalOffset == null
                && (select.getGroupBy() == null || select.getGroupBy().size() == 0)
                && (select.getOrderBy() == null || select.getOrderBy().size() == 0)
                && select.getWhere() == null
                && select.getHaving() == null
                && hasNoSubqueries(select.getColumns())) {
          select = new NestedSelect(select, true, NestedSelect.Mode.Immediate);
          // A clone of the limit is registered under the nested select's key, while the original
          // limitNode still goes to wrapQuery.
          rewriteState.registerLimit(select.getKey(), ((Expression) limitNode.clone()));
        }
      }
    }

    {
      String table = "NESTED_QUERY_mq1234567890";
      select = wrapQuery(select, createTableAlias(table), limitNode);
      // The offset returns on the wrapper only, and is dropped when the target lacks offset
      // support.
      if(!ignoreOffset)
        select.setOffset(originalOffset);
    }
    return select;
  }
}
