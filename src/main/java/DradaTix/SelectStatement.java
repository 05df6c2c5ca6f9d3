/*
 * Holds one SELECT's clauses as mutable fields and serves them to rewriting and SQL generation
 * through the QueryNode methods. FROM is a list of table builders, and each builder may chain
 * further tables through its join; findTable and getJoins walk those chains. The select list,
 * GROUP BY and ORDER BY start as empty lists, while FROM, WITH, WHERE, HAVING, LIMIT and OFFSET
 * start null, and getTables turns a null FROM into an empty list. The copy constructor shares
 * every list with its source, while clone gives the copy its own lists holding the same elements.
 */
package DradaTix;

/** SELECT [DISTINCT] columns FROM tables [WHERE] [GROUP BY] [HAVING] [ORDER BY] [LIMIT] [OFFSET] */
public class SelectStatement extends SqlStatement implements QueryNode {
    private final QueryContext context;
    private ExpressionList withClause;
    private boolean distinct;
    private ExpressionList<BaseExpression> columns = new ExpressionList<>();
    private ExpressionList<InformationSchemaQueryBuilder> from;
    private Condition where, having;
    private ExpressionList<Expression> groupBy = new ExpressionList<>();
    private ExpressionList<OrderItem> orderBy = new ExpressionList<>();
    private Expression limit, offset;
    private int level;
    private boolean describeMode;

    public SelectStatement() {
        this((QueryContext) null);
    }

    public SelectStatement(QueryContext context) {
        this.context = context;
    }

    /**
     * Shares each clause object and list with other rather than copying it, so an edit to a list
     * through either statement shows in both; level and describe mode keep their defaults here.
     */
    protected SelectStatement(SelectStatement other) {
        this(other.context);
        withClause = other.withClause;
        distinct = other.distinct;
        columns = other.columns;
        from = other.from;
        where = other.where;
        having = other.having;
        groupBy = other.groupBy;
        orderBy = other.orderBy;
        limit = other.limit;
        offset = other.offset;
    }

    public QueryContext getContext() { return context; }

    public ExpressionList getWithClause() { return withClause; }

    public void setWithClause(ExpressionList withClause) { this.withClause = withClause; }

    public ExpressionList<BaseExpression> getColumns() { return columns; }

    public void setSelectList(ExpressionList<BaseExpression> columns) { this.columns = columns; }

    public ExpressionList<InformationSchemaQueryBuilder> getFrom() { return from; }

    public void setFrom(ExpressionList from) { this.from = from; }

    public void setFrom(InformationSchemaQueryBuilder table) {
        from = new ExpressionList<>();
        from.add(table);
    }

    public ExpressionList<InformationSchemaQueryBuilder> getTables() {
        // A null FROM yields a fresh empty list so callers can loop without a null check; adding
        // to that returned list does not set FROM.
        return from == null ? new ExpressionList<>() : from;
    }

    public InformationSchemaQueryBuilder getTable() {
        // The first FROM entry stands for the whole statement in getName, getQueryBuilder and
        // getScope; with no FROM they get null.
        return from == null || from.isEmpty() ? null : from.get(0);
    }

    /** The FROM table (or a table joined to one) with this alias, or with this name when it has no alias. */
    public InformationSchemaQueryBuilder findTable(String referenceName) {
        // The outer loop takes each FROM entry, and the inner loop follows that entry's join chain
        // until a table has no join; the first case-insensitive match wins, so with a repeated
        // alias the earlier table is returned.
        for (InformationSchemaQueryBuilder t : getTables())
            for (; t != null; t = t.getJoin() == null ? null : t.getJoin().getTable())
                if (StringUtils.equalsIgnoreCase(t.getReferenceName(), referenceName))
                    return t;
        return null;
    }

    /** Whether the statement is described (its result metadata read) rather than run. */
    public boolean isDescribeMode() { return describeMode; }

    public void setDescribeMode(boolean describeMode) { this.describeMode = describeMode; }

    /** LIMIT and OFFSET go on an outer query (NestedQueryRewriter), so that they apply to the whole result. */
    @Override
    public boolean requiresRewrite() { return limit != null || offset != null; }

    /** The joins chained to the FROM tables. */
    public ExpressionList<JoinSource> getJoins() {
        // Joins are collected in FROM order and then along each chain, so for FROM a JOIN b JOIN c
        // the list is a's join, then b's join.
        ExpressionList<JoinSource> joins = new ExpressionList<>();
        for (InformationSchemaQueryBuilder t : getTables())
            for (JoinSource j = t.getJoin(); j != null; j = j.getTable().getJoin())
                joins.add(j);
        return joins;
    }

    @Override
    public Condition getWhere() { return where; }

    public void setWhere(Condition where) { this.where = where; }

    @Override
    public Condition getHaving() { return having; }

    public ExpressionList<Expression> getGroupBy() { return groupBy; }

    public void setGroupBy(ExpressionList groupBy) { this.groupBy = groupBy; }

    public ExpressionList<OrderItem> getOrderBy() { return orderBy; }

    public void setOrderBy(ExpressionList orderBy, boolean append) {
        // Appending adds into the current list object, which the copy constructor may share with
        // another statement; replacing makes this statement hold the caller's list itself.
        if (append)
            this.orderBy.addAll(orderBy);
        else
            this.orderBy = orderBy;
    }

    public Expression getLimit() { return limit; }

    public Condition getWhereClause() { return getWhere(); }

    public ExpressionList<Expression> getGroupByList() { return getGroupBy(); }

    public ExpressionList<OrderItem> getOrderByList() { return getOrderBy(); }

    /** LIMIT and OFFSET, those given. */
    public ExpressionList<Expression> getLimitList() {
        // LIMIT always comes before OFFSET, and an absent one is skipped: for a query with only
        // OFFSET 10 the list has one element, and with neither it is empty.
        ExpressionList<Expression> l = new ExpressionList<>();
        for (Expression e : new Expression[] {limit, offset})
            if (e != null)
                l.add(e);
        return l;
    }

    public void setLimit(Expression limit) { this.limit = limit; }

    public Expression getOffset() { return offset; }

    public void setOffset(Expression offset) { this.offset = offset; }

    @Override
    public boolean isDistinct() { return distinct; }

    @Override
    public void setDistinct(boolean distinct) { this.distinct = distinct; }

    @Override
    public InformationSchemaQueryBuilder getQueryBuilder() { return getTable(); }

    @Override
    public void setQueryBuilder(InformationSchemaQueryBuilder queryBuilder) { setFrom(queryBuilder); }

    @Override
    public String getName() { return getTable() == null ? null : getTable().getName(); }

    @Override
    public void setLevel(int level) { this.level = level; }

    @Override
    public int getLevel() { return level; }

    @Override
    public void addColumn(int index, ColumnMetadata column) {
        // The new column refers to no table, only to the column's name, and goes at the given
        // index, moving later columns right.
        columns.add(index, new ColumnReference((InformationSchemaQueryBuilder) null, column.getName()));
    }

    @Override
    public void accept(Visitor visitor) { visitor.visit(this); }

    @Override
    public void append(QueryNode other) throws Exception {
        // Only the other statement's select list is taken; its FROM, WHERE and other clauses are
        // ignored, and a node that is not a SelectStatement fails the cast.
        columns.addAll(((SelectStatement) other).getColumns());
    }

    @Override
    public QueryNode copy() throws Exception { return (QueryNode) clone(); }

    @Override
    public QueryNode attach(int delta, Scope other) throws Exception {
        // FROM is created on first use so that a statement without tables can still receive one.
        if (from == null)
            from = new ExpressionList<>();
        // delta is the insert position within FROM, so 0 puts the table first; a Scope that is not
        // an InformationSchemaQueryBuilder fails the cast.
        from.add(delta, (InformationSchemaQueryBuilder) other);
        return this;
    }

    @Override
    public Scope getScope() { return getTable(); }

    @Override
    public int getCount() { return columns.size(); }

    @Override
    public StringBuilder appendTo(StringBuilder buffer) throws Exception {
        return buffer.append(SqlGenerator.getInstance().generate(this));
    }

    @Override
    public Object clone() {
        // Each list is replaced by a new list holding the same elements, so adding or removing
        // items on the copy leaves this statement's lists alone; the elements themselves, and
        // WHERE, HAVING, LIMIT and OFFSET, stay shared.
        SelectStatement s = (SelectStatement) super.clone();
        s.columns = copy(columns);
        s.from = from == null ? null : copy(from);
        s.groupBy = copy(groupBy);
        s.orderBy = copy(orderBy);
        return s;
    }

    private static <T> ExpressionList<T> copy(ExpressionList<T> l) {
        ExpressionList<T> c = new ExpressionList<>();
        c.addAll(l);
        return c;
    }
}
