/*
 * Walks a parsed SELECT after an optional delegate filter has run, and records which select-list
 * items, FROM items, joins, WHERE, GROUP BY, ORDER BY and HAVING parts it cannot handle, marking
 * the result Partial when any fail. executeStatement runs the delegate and collects the elements
 * it already reported into protectedObjects so the walk skips them. It then builds a
 * ResultCollector through scanClauses and the check methods, and folds the delegate's findings in
 * through mergeResult. Set operations and subqueries are walked recursively, each with its own
 * scopeStack entry, whose table metadata is resolved through the RequestConfig only on first
 * lookup. The lock serializes calls because protectedObjects and scopeStack belong to the
 * instance.
 */
package DradaTix;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;

/**
 * Checks a parsed SELECT for expressions that cannot be fully handled and
 * reports them, grouped by clause, in the returned result.
 */
public class PartialPlanFilter implements PlanFilter
{

  /** Filter run before this one, may be null. */
  private final PlanFilter delegate;

  /**
   * Object used for locking to prevent multiple statements being checked at
   * the same time by this object.
   */
  private final Object lock = new Object();

  /**
   * Set by setContext only when the given context is a RequestConfig. While null, every metadata
   * lookup returns null, so column and wildcard type checks pass.
   */
  private RequestConfig context;

  /** Scope stack for alias resolution. */
  private final Stack<Hashtable<String, ColumnList>> scopeStack;

  /** Elements already reported by the delegate; these are skipped. */
  private HashSet<Object> protectedObjects;

  /**
   * Matched against function names ignoring case. For these functions the wildcard arguments and
   * nested arguments are checked, rather than failing the whole call.
   */
  private static final String[] AGGREGATE_FUNCTIONS =
  { "COUNT", "COUNT_BIG", "COUNT_DISTINCT", "CASE" };

  /**
   * Any function whose name matches one of these, ignoring case, is reported as unsupported
   * regardless of its arguments.
   */
  private static final String[] STRING_FUNCTIONS =
  { "CHARINDEX", "CONTAINS", "ENDSWITH", "INDEXOF", "POSITION", "STARTSWITH" };

  /**
   * Constructor.
   * 
   * @param delegate
   *          Filter run before this one; may be null.
   */
  public PartialPlanFilter(PlanFilter delegate)
  {
    this.delegate = delegate;
    scopeStack = new Stack<Hashtable<String, ColumnList>>();
  }

  @Override
  public void setContext(FilterContext aContext)
  {
    // The delegate gets every context, even kinds this filter ignores.
    if (delegate != null)
    {
      delegate.setContext(aContext);
    }

    if (aContext instanceof RequestConfig)
    {
      this.context = (RequestConfig) aContext;
    }
  }

  @Override
  public FilterResult executeSelect(
      ParsedStatement select) throws Exception
  {
    // Wraps the statement with the current context so it takes the same checking path as
    // executeStatement.
    SelectRequest filteredStatement = new SelectRequest(context, select);
    return this.executeStatement(filteredStatement);
  }

  @Override
  public FilterResult executeStatement(
      FilterRequest aTransaction) throws Exception
  {
    // This object will hold all the results to be returned to the caller.
    ResultCollector result;

    // Held across the delegate call as well, since protectedObjects is replaced per statement and
    // scopeStack is pushed and popped during the walk.
    synchronized (lock)
    {
      ParsedStatement statement = aTransaction.getStatement();
      
      FilterResult delegateResult;
      if(this.delegate != null)
      {
        // The delegate runs first so that its reported elements can be excluded from this walk.
        delegateResult = this.delegate.executeStatement(aTransaction); 
      }
      else
      {
        delegateResult = null;
      }
      
      // Only statements of type 1 carry a query to check.
      if(statement.getStatementType() != 1)
      {
        // Other statement types skip the walk. The delegate's result is returned unchanged, or
        // Complete when there is no delegate.
        return (delegateResult!=null) ? delegateResult : new BasicFilterResult(
            FilterStatus.Complete);
      }
      
      // Must come after the delegate call. An absent delegate result yields an empty set, so
      // nothing is skipped.
      this.protectedObjects = collectProtected(delegateResult);
  
      SessionContext session = statement.getSessionContext();
  
      if (session.getQuery() != null)
      {
        result = buildResult(session.getQuery());
      }
      else
      {
        // With no query, the result stays Complete with no items, and only the delegate's findings
        // can change it.
        result = new ResultCollector();
      }
      return mergeResult(result, delegateResult);

    }
  }

  @Override
  public FilterResult delegateStatement(
      ParsedStatement statement) throws Exception
  {
    if (this.delegate != null)
    {
      return this.delegate.delegateStatement(statement);
    }
    else
    {
      return new BasicFilterResult(
          FilterStatus.Complete);
    }

  }

  private FilterResult mergeResult(
      ResultCollector result, FilterResult delegateResult)
  {
    // A Complete delegate result adds nothing. Otherwise its items, clause lists, message and
    // status are copied into ours, and its status replaces ours. Example: a Partial delegate with
    // one ORDER BY item, plus our own WHERE placeholder, yields one result that lists both under
    // their clauses.
    if (delegateResult != null && delegateResult.getStatus() != FilterStatus.Complete)
    {
      List<Object> causedByElts = delegateResult.getItems();
      if (causedByElts != null)
      {
        for (Object elt : causedByElts)
        {
          result.addItem(elt);
        }
      }

      Hashtable<ClauseType, List<Object>> clauseElts = delegateResult.getClauseItems();
      if (clauseElts != null)
      {
        Enumeration<ClauseType> clauses = clauseElts.keys();

        while (clauses.hasMoreElements())
        {
          ClauseType clause = clauses.nextElement();
          List<Object> unsupportedElements = clauseElts.get(clause);
          result.ensureClause(clause);

          if (unsupportedElements != null)
          {
            for (Object elt : unsupportedElements)
            {
              result.addToClause(elt, clause);
            }
          }
        }
      }

      result.setMessage(delegateResult.getMessage());

      result.setStatus(delegateResult.getStatus());
      return result;
    }
    else
    {
      return result;
    }
  }

  private ResultCollector buildResult(
      SelectStatement aSelect) throws Exception
  {
    ResultCollector result = new ResultCollector();
    result.setSelect(aSelect);
    // A null scope marks this SELECT's tables as not yet resolved, and the lookup methods replace
    // it on first use. The finally block pops it even when a check throws, which keeps the stack
    // balanced for the enclosing SELECT.
    scopeStack.push(null);

    try
    {
      scanClauses(aSelect, result);
    }
    finally
    {
      scopeStack.pop();
    }

    return result;
  }

  private void scanClauses(SelectStatement aSelect, ResultCollector result)
      throws Exception
  {
    if (aSelect instanceof SetOperationStatement)
    {
      // For set operations each side is checked as its own SELECT with its own scope, and only the
      // merged outcome is kept. The remaining clauses are not examined at this level.
      SetOperationStatement compoundSelect = (SetOperationStatement) aSelect;

      ResultCollector leftResult = this.buildResult(compoundSelect.getLeft());
      ResultCollector rightResult =
          this.buildResult(compoundSelect.getRight());
      result.mergeFrom(leftResult);
      result.mergeFrom(rightResult);
      return;
    }

    List<BaseExpression> columns = aSelect.getColumns();

    for (BaseExpression column : columns)
    {
      if (isProtected(column))
      {
        continue;
      }

      // In the select list, plain column references are accepted whatever their type.
      if (!checkColumnOrVirtual(column, result))
      {
        result.setStatus(FilterStatus.Partial);
        result.addToClause(column, ClauseType.SelectListItem);
      }
    }
    // Under DISTINCT the list is checked again with checkColumn, which also rejects column
    // references of character type. addToClause ignores items already listed, so a column that
    // fails both passes appears once.
    if (aSelect.isDistinct())
    {
      columns = aSelect.getColumns();

      for (BaseExpression column : columns)
      {
        if (isProtected(column))
        {
          continue;
        }

        if (!checkColumn(column, result))
        {
          result.setStatus(FilterStatus.Partial);
          result.addToClause(column, ClauseType.SelectListItem);
        }
      }
    }

    if (aSelect instanceof SelectStatement)
    {
      List<InformationSchemaQueryBuilder> froms = aSelect.getTables();

      for (InformationSchemaQueryBuilder from : froms)
      {
        if (isProtected(from))
        {
          continue;
        }
        // A FROM item fails when its derived-table subquery fails or when its attached join
        // condition fails.
        if (!checkFromItem(from, result))
        {
          result.setStatus(FilterStatus.Partial);
          result.addToClause(from, ClauseType.SubSelect);
        }
      }
    }
    else
    {
      InformationSchemaQueryBuilder from = aSelect.getTable();

      if (!isProtected(from))
      {
        if (!checkFromItem(from, result))
        {
          result.setStatus(FilterStatus.Partial);
          result.addToClause(from, ClauseType.SubSelect);
        }
      }
    }

    ExpressionList<JoinSource> joins = aSelect.getJoins();
    if (joins != null)
    {
      for (JoinSource join : joins)
      {
        if (isProtected(join))
        {
          continue;
        }
        if (!checkJoin(join, result))
        {
          result.setStatus(FilterStatus.Partial);
          result.addToClause(join, ClauseType.Join);
        }
      }
    }

    Condition whereClause = aSelect.getWhere();

    if (whereClause != null)
    {
      // WHERE failures are recorded as the single placeholder rather than as the failing
      // expressions, so the whole WHERE clause is reported as one unit.
      if (!checkPredicate(whereClause, ClauseType.Where, result))
      {
        result.setStatus(FilterStatus.Partial);
        result.addToClause(ClauseMarker.WHERE_PLACEHOLDER,
            ClauseType.Where);
      }

    }

    ExpressionList<? extends Expression> groupByColumns = aSelect.getGroupBy();

    if (groupByColumns != null)
    {
      for (Expression groupByColumn : groupByColumns)
      {
        if (isProtected(groupByColumn))
        {
          continue;
        }

        // GROUP BY items that are not BaseExpressions pass without checks.
        if (!checkOptionalExpression(groupByColumn, result))
        {
          result.setStatus(FilterStatus.Partial);
          result.addToClause(groupByColumn,
              ClauseType.Grouping);
        }
      }
    }

    ExpressionList<OrderItem> orderByColumns = aSelect.getOrderBy();

    if (orderByColumns != null)
    {
      for (OrderItem orderByColumn : orderByColumns)
      {
        if (isProtected(orderByColumn))
        {
          continue;
        }

        if (!checkOrderItem(orderByColumn, result))
        {
          result.setStatus(FilterStatus.Partial);
          result.addToClause(orderByColumn,
              ClauseType.OrderBy);
        }
      }
    }

    if (aSelect instanceof SelectStatement)
    {
      if ((aSelect.getHaving() != null)
          && !checkCondition(
              aSelect.getHaving(), result))
      {
        result.setStatus(FilterStatus.Partial);
        // Ensures that a Having entry exists even if the nested checks listed nothing under it.
        result.ensureClause(ClauseType.Having);
      }
    }

  }

  /**
   * Returns false for a string function, for an aggregate over a failing argument or over a
   * wildcard whose table has a character-type column, for a subquery column whose subquery fails,
   * and for a column reference whose resolved type is character. Anything else passes, including
   * unresolved columns.
   */
  private boolean checkColumn(
      BaseExpression column, ResultCollector result)
      throws Exception
  {
    if (column instanceof FunctionNode)
    {
      FunctionNode functionColumn = (FunctionNode) column;

      if (isAggregateFunction(functionColumn))
      {
        for (Expression col : functionColumn.getArguments())
        {
          if (col instanceof Wildcard)
          {
            Wildcard wildcard = (Wildcard) col;
            InformationSchemaQueryBuilder wildcardTable = wildcard.getTable();
            if (wildcardTable == null)
            {
              // An unqualified wildcard falls back to the SELECT's main table. Example: COUNT(*)
              // over a table with an INTEGER and a VARCHAR column fails, because the scan finds
              // the VARCHAR.
              wildcardTable = result.getSelect().getTable();
            }
            ColumnList cols = lookupTableInfo(wildcardTable, result.getSelect());
            if (cols != null)
            {
              for (int i = 0; i < cols.getColumnCount(); i++)
              {
                if (isCharacterType(cols.getColumnType(i)))
                {
                  return false;
                }
              }
            }
          }
          else if (col instanceof BaseExpression && !checkColumn((BaseExpression) col, result))
          {
            return false;
          }
        }
      }
      else if (isStringFunction(functionColumn))
      {
        return false;

      }
    }
    else if (column instanceof SubqueryColumn)
    {
      Expression inner = column.getExpression();

      if (inner instanceof SubqueryExpression)
      {
        SubqueryExpression subsel = (SubqueryExpression) inner;
        // The subquery is walked with its own scope, and its findings are merged into this result
        // even when the check succeeds.
        return this.checkSubSelect(subsel.getQuery(), column, result);
      }
    }
    else if (column instanceof ColumnReference)
    {
      ColumnMetadata colInfo =
          lookupColumnInfo(column, result.getSelect());

      // Unresolved columns pass; only a known character type fails.
      return colInfo == null || !isCharacterType(colInfo.getType());
    }
    return true;
  }

  private boolean checkColumnOrVirtual(
      BaseExpression column, ResultCollector result)
      throws Exception
  {
    if (column instanceof ColumnReference)
    {
      return true;
    }

    return checkColumn(column, result);
  }

  private boolean checkFromItem(InformationSchemaQueryBuilder from,
      ResultCollector result) throws Exception
  {
    if (from != null)
    {
      if (from.getSubquery() != null
          && !this.checkSubSelect(from.getSubquery(), from, result))
      {
        return false;
      }

      if (from.getJoin() != null)
      {
        JoinSource join = from.getJoin();

        // When a join is attached, the check of its condition becomes the result.
        return this.checkPredicate(join.getCondition(), ClauseType.Join,
            result);
      }
    }

    return true;
  }

  private boolean checkJoin(JoinSource join,
      ResultCollector result) throws Exception
  {
    if (join != null)
    {
      return this.checkPredicate(join.getCondition(), ClauseType.Join, result);
    }
    return true;
  }

  private boolean checkPredicate(Expression expr,
      ClauseType clause, ResultCollector result)
      throws Exception
  {
    // A wrapping LogicalExpression is unwrapped once before dispatch.
    if (expr instanceof LogicalExpression)
      expr = ((LogicalExpression) expr).getExpression();
    if (expr instanceof LogicalNode)
    {
      LogicalNode boolExpr = (LogicalNode) expr;
      // Both sides are checked without short-circuiting, so that each failing side records its own
      // elements.
      boolean left = this.checkPredicate(
          boolExpr.getLeft(), clause, result);
      boolean right = this.checkPredicate(
          boolExpr.getRight(), clause, result);

      return left && right;
    }
    else if (expr instanceof UnaryCondition)
    {
      UnaryCondition condExpr = (UnaryCondition) expr;
      return this.checkPredicate(condExpr.getOperand(),
          clause, result);
    }
    else if (expr instanceof ExistsCondition)
    {
      ExistsCondition subqueryExpr = (ExistsCondition) expr;
      // A failing EXISTS subquery is also listed as a whole under the calling clause.
      if (!this.checkSubSelect(subqueryExpr.getQuery(), subqueryExpr,
          result))
      {
        result.setStatus(FilterStatus.Partial);
        result.addToClause(subqueryExpr, clause);

        return false;
      }
    }
    else if (expr instanceof QuantifiedComparison)
    {
      QuantifiedComparison anyAll = (QuantifiedComparison) expr;
      Expression anyAllLeft = anyAll.getLeft();

      if (anyAllLeft instanceof BaseExpression)
      {
        // The left operand is checked first. If it fails, the subquery is listed without being
        // walked.
        if (!this.checkColumn((BaseExpression) anyAllLeft,
            result))
        {
          result.setStatus(FilterStatus.Partial);
          result.addToClause(anyAll.getQuery(), clause);
          return false;
        }
      }

      if (!this.checkSubSelect(anyAll.getQuery(), anyAll.getQuery(),
          result))
      {
        result.setStatus(FilterStatus.Partial);
        result.addToClause(anyAll.getQuery(), clause);

        return false;
      }
    }
    else if (expr instanceof ComparisonNode)
    {
      ComparisonNode binaryExpr = (ComparisonNode) expr;
      Expression left = binaryExpr.getLeft();
      Expression right = binaryExpr.getRight();

      // Both sides are evaluated before testing, so each side records its own failures.
      boolean leftGood = checkExpression(left, result), rightGood =
          checkExpression(right, result);

      if (!(leftGood && rightGood))
      {
        result.setStatus(FilterStatus.Partial);

        // In WHERE the placeholder stands for the failing comparison. In other clauses, such as
        // Join or Having, the comparison node itself is listed.
        if (clause == ClauseType.Where)
        {
          result.addToClause(ClauseMarker.WHERE_PLACEHOLDER, clause);
        }
        else
        {
          result.addToClause(binaryExpr, clause);
        }
        return false;
      }

    }

    // Other predicate forms, and those whose sub-checks passed, count as supported.
    return true;
  }

  private boolean checkExpression(Expression expression,
      ResultCollector result) throws Exception
  {

    // Column-like expressions go to checkColumn and subqueries to checkSubSelect. Literals and
    // other forms pass.
    if (expression instanceof BaseExpression)
    {
      return checkColumn((BaseExpression) expression, result);
    }
    else if (expression instanceof SubqueryExpression)
    {
      SubqueryExpression sub = (SubqueryExpression) expression;
      return this.checkSubSelect(sub.getQuery(), sub, result);
    }

    return true;
  }

  private boolean checkCondition(Condition condition,
      ResultCollector result) throws Exception
  {
    if (condition == null)
    {
      return true;
    }

    if (!this.checkPredicate(condition, ClauseType.Having,
        result))
    {
      return false;
    }

    return true;
  }

  private boolean checkOrderItem(OrderItem orderItem,
      ResultCollector result) throws Exception
  {
    if (orderItem != null)
    {
      Expression column = orderItem.getExpression();
      if ((column instanceof BaseExpression)
          && !this.checkColumn((BaseExpression) column, result))
      {
        return false;
      }
    }

    return true;
  }

  private boolean checkOptionalExpression(Expression expr,
      ResultCollector result) throws Exception
  {
    if (expr == null || !(expr instanceof BaseExpression))
    {
      return true;
    }

    return checkColumn((BaseExpression) expr, result);
  }

  private ColumnList lookupTableInfo(InformationSchemaQueryBuilder table,
      SelectStatement select) throws Exception
  {
    if (this.context == null)
    {
      return null;
    }

    // Resolves the current SELECT's tables at most once by swapping the null placeholder pushed by
    // buildResult for the resolved map.
    Hashtable<String, ColumnList> nodeScope = scopeStack.peek();

    if (nodeScope == null)
    {
      nodeScope = context.resolveTables(select);

      scopeStack.pop();
      scopeStack.push(nodeScope);
    }

    if (table == null)
    {
      // Unqualified tables fall back to the SELECT's main table.
      table = select.getTable();
    }

    // The lookup uses the lower-cased reference name, and a name not in the scope yields null.
    if (nodeScope.containsKey(table.getReferenceName().toLowerCase()))
    {
      return nodeScope.get(table.getReferenceName().toLowerCase());
    }
    else
    {
      return null;
    }
  }

  private ColumnMetadata lookupColumnInfo(
      BaseExpression column, SelectStatement select) throws Exception
  {
    if (this.context == null)
    {
      return null;
    }
    Hashtable<String, ColumnList> nodeScope = scopeStack.peek();
    ColumnList table;

    if (nodeScope == null)
    {
      nodeScope = context.resolveTables(select);

      scopeStack.pop();
      scopeStack.push(nodeScope);
    }

    ColumnMetadata colInfo = null;
    // Unqualified columns are looked up in the SELECT's main table. A table missing from the scope
    // leaves the result null, which checkColumn treats as supported.
    InformationSchemaQueryBuilder columnTable = column.getTable();
    if (columnTable == null)
    {
      columnTable = select.getTable();
    }
    if (nodeScope.containsKey(columnTable.getReferenceName().toLowerCase()))
    {
      table =
          nodeScope.get(columnTable.getReferenceName().toLowerCase());

      colInfo = table.getColumn(column.getName());
    }

    return colInfo;
  }

  private boolean isAggregateFunction(BaseExpression column)
  {
    if (column != null)
    {
      String colName = column.getName();
      for (String aggrFun : AGGREGATE_FUNCTIONS)
      {
        if (StringUtils.equalsIgnoreCase(colName, aggrFun))
        {
          return true;
        }
      }
    }

    return false;
  }

  private boolean isStringFunction(BaseExpression column)
  {
    if (column != null)
    {
      String colName = column.getName();
      for (String function : STRING_FUNCTIONS)
      {
        if (StringUtils.equalsIgnoreCase(colName, function))
        {
          return true;
        }
      }
    }

    return false;
  }

  private boolean isCharacterType(
      int code)
  {
    // java.sql.Types VARCHAR, CHAR, LONGVARCHAR and CLOB
    return code == Types.VARCHAR
        || code == Types.CHAR
        || code == Types.LONGVARCHAR
        || code == Types.CLOB;
  }

  private boolean checkSubSelect(SelectStatement aSelect, Object eltToVerify,
      ResultCollector result) throws Exception
  {
    // Elements the delegate already reported are neither walked nor reported again, and they count
    // as passing.
    if (isProtected(aSelect) || isProtected(eltToVerify))
    {
      return true;
    }

    // The child's items and status always flow into the parent result. The return value only tells
    // the caller whether to list the subquery itself as well.
    ResultCollector childResult = this.buildResult(aSelect);
    result.mergeFrom(childResult);

    return childResult.isComplete();
  }

  private boolean isProtected(
      Object expression)
  {
    return expression != null && this.protectedObjects != null
        && this.protectedObjects.contains(expression);
  }

  /**
   * Flattens the delegate's item list and all its clause lists into one set, dropping nulls.
   * Membership is decided by the elements' equals and hashCode.
   */
  private HashSet<Object> collectProtected(
      FilterResult result)
  {
    HashSet<Object> protectedElts = new HashSet<Object>();
    if (result == null)
    {
      return protectedElts;
    }
    List<Object> causedByElts = result.getItems();

    if (causedByElts != null)
    {
      for (Object elt : causedByElts)
      {
        if (elt != null)
        {
          protectedElts.add(elt);
        }
      }
    }

    Hashtable<ClauseType, List<Object>> clauseElts = result.getClauseItems();

    if (clauseElts != null)
    {
      Enumeration<ClauseType> clauses = clauseElts.keys();

      while (clauses.hasMoreElements())
      {
        ClauseType currClause = clauses.nextElement();
        List<Object> currElts = clauseElts.get(currClause);
        

        if (currElts != null)
        {
          for (Object elt : currElts)
          {
            if (elt != null)
            {
              protectedElts.add(elt);
            }
          }
        }
      }
    }

    return protectedElts;
  }

  /**
   * Result of one SELECT walk. It starts Complete and keeps a flat, duplicate-free item list
   * alongside the per-clause lists. It also remembers its SELECT, so metadata lookups can fall
   * back to that SELECT's main table.
   */
  static class ResultCollector extends BasicFilterResult
  {

    private SelectStatement select;

    public ResultCollector()
    {
      super(FilterStatus.Complete);
    }

    public SelectStatement getSelect()
    {
      return select;
    }

    public void setSelect(SelectStatement select)
    {
      this.select = select;
    }

    public boolean isComplete()
    {
      return this.getStatus() == FilterStatus.Complete;
    }

    public void ensureClause(ClauseType clause)
    {
      Hashtable<ClauseType, List<Object>> clauses = this.getClauseItems();

      if (clauses == null)
      {
        clauses = new Hashtable<ClauseType, List<Object>>();
        this.setClauseItems(clauses);
      }

      // An existing list is kept, so repeated calls never drop items already recorded.
      if (!clauses.containsKey(clause))
      {
        clauses.put(clause, new ArrayList<Object>());
      }
    }

    public void addToClause(Object expression,
        ClauseType clause)
    {
      // The clause entry is created even for a null expression, so a clause can be marked without
      // listing anything.
      this.ensureClause(clause);
      
      if(expression == null)
      {
        return;
      }

      List<Object> clauseList = this.getClauseItems().get(clause);
      // Duplicates within a clause are ignored, and each new element also goes into the flat item
      // list through addItem.
      if(!clauseList.contains(expression))
      {
    	  clauseList.add(expression);
    	  this.addItem(expression);
      }

    }

    public void addItem(Object causedByElt)
    {
      List<Object> causedBy = this.getItems();

      if (causedBy == null)
      {
        causedBy = new ArrayList<Object>();
        this.setItems(causedBy);
      }

      if (!causedBy.contains(causedByElt))
      {
        causedBy.add(causedByElt);
      }
    }

    public void mergeFrom(ResultCollector other)
    {
      // A Complete child never resets this status, and a non-Complete one overwrites it. Once
      // Partial, the result stays Partial unless another non-Complete status replaces it.
      if (other.getStatus() != FilterStatus.Complete)
      {
        this.setStatus(other.getStatus());
      }

      List<Object> causedByElts = other.getItems();
      if (causedByElts != null)
      {
        for (Object elt : causedByElts)
        {
          this.addItem(elt);
        }
      }

      Hashtable<ClauseType, List<Object>> clauseElts = other.getClauseItems();
      if (clauseElts != null)
      {
        Enumeration<ClauseType> clauses = clauseElts.keys();

        while (clauses.hasMoreElements())
        {
          ClauseType currClause = clauses.nextElement();
          List<Object> currElts = clauseElts.get(currClause);
          // Empty clause entries are carried over as well, which keeps markers such as a failed
          // HAVING.
          this.ensureClause(currClause);

          if (currElts != null)
          {
            for (Object elt : currElts)
            {
              this.addToClause(elt, currClause);
            }
          }
        }
      }

    }

  }

}
