/*
 * Turns the parsed statement tree back into SQL text. generate dispatches on the node's class to
 * the writers for select, table, create, drop, delete, insert, merge and lateral. Those call
 * formatExpression for expressions and formatTable for tables, and recurse through generate and
 * join for nested lists, subqueries, set operations and joins. How a name is quoted depends on
 * three things: the parts each node records as quoted in the source text, the quoteNames flag and
 * the quoter. getInstance returns one shared instance, with quoteNames off.
 */
package DradaTix;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes statements, table references and expressions of the tree back to SQL text.
 */
public class SqlGenerator {
    /**
     * Shared instance used by the dialects' default formatting. Its quoteNames stays false, so
     * unquoted catalog, schema and table names are written as they are.
     */
    private static final SqlGenerator INSTANCE = new SqlGenerator();

    private DatabaseType databaseType;

    /** A generator for the dialect that keeps the parameters it writes (getColumnNames). */
    public static SqlGenerator create(SqlDialect dialect) {
        // The result is a DefaultSqlGenerator whose table names go through formatName when they
        // are not plain identifiers.
        SqlGenerator g = new DefaultSqlGenerator();
        g.quoteNames = true;
        return g;
    }

    /** Whether table names that are not plain identifiers are quoted (as the service needs them), and how. */
    protected boolean quoteNames;
    /**
     * Quotes names that were quoted in the source text, and also names that formatName finds are
     * not plain identifiers.
     */
    protected NameQuoter quoter = NameQuoter.DEFAULT;

    /** Whether the database knows DROP TABLE IF EXISTS. */
    protected boolean dropIfExists = true;

    /**
     * Does nothing in this class.
     */
    public void setOption(SqlOptions option) {
    }

    /** The names of the parameters written, in order. */
    public String[] getColumnNames() {
        // Always empty here; no parameter names are kept.
        return new String[0];
    }

    public static SqlGenerator getInstance() {
        return INSTANCE;
    }

    /**
     * The order of the checks matters. A CREATE TABLE with columns is written by formatCreate, and
     * one without columns falls through to the CREATE TABLE ... AS SELECT form further down.
     */
    public String generate(Object node) {
        if (node instanceof SelectStatement)
            return formatSelect((SelectStatement) node);
        if (node instanceof InformationSchemaQueryBuilder)
            return formatTable((InformationSchemaQueryBuilder) node);
        if (node instanceof CreateTableStatement && !((CreateTableStatement) node).getColumns().isEmpty())
            return formatCreate((CreateTableStatement) node);
        // IF EXISTS is written only when the statement asks for it and dropIfExists is set.
        if (node instanceof DropStatement)
            return "DROP TABLE " + (((DropStatement) node).isIfExists() && dropIfExists ? "IF EXISTS " : "") + formatTable(((DropStatement) node).getTable());
        if (node instanceof DeleteStatement) {
            DeleteStatement d = (DeleteStatement) node;
            return "DELETE FROM " + formatTable(d.getTable()) + (d.getWhereCondition() == null ? "" : " WHERE " + formatExpression(d.getWhereCondition()));
        }
        if (node instanceof CreateTableStatement) {
            CreateTableStatement c = (CreateTableStatement) node;
            return "CREATE TABLE " + formatTable(c.getTable()) + " AS SELECT * FROM " + formatTable(c.getSource());
        }
        // An INSERT takes its values list when there is one, else its columns. Each item is either
        // a ColumnAssignment (column plus value) or an expression whose name is the column and
        // whose inner expression is the value; a = 1 gives "INSERT INTO t (a) VALUES (1)".
        if (node instanceof StatementContext) {
            StatementContext s = (StatementContext) node;
            List<String> names = new ArrayList<>(), values = new ArrayList<>();
            for (Object o : s.getValues() != null ? s.getValues() : s.getColumns()) {
                boolean assignment = o instanceof ColumnAssignment;
                names.add(formatName(assignment ? ((ColumnAssignment) o).getColumn() : ((Expression) o).getName()));
                values.add(formatExpression(assignment ? ((ColumnAssignment) o).getValue() : ((BaseExpression) o).getExpression()));
            }
            return "INSERT INTO " + formatTable(s.getTable()) + " (" + String.join(", ", names) + ") VALUES (" + String.join(", ", values) + ")";
        }
        if (node instanceof MergeStatement)
            return formatMerge((MergeStatement) node);
        // Checked before Expression, so a node that is both is written by describe and not by
        // formatExpression.
        if (node instanceof AbstractNode)
            return ((AbstractNode) node).describe();
        if (node instanceof LateralEntry)
            return formatLateral((LateralEntry) node);
        if (node instanceof Expression)
            return formatExpression((Expression) node);
        // Null and any statement kind not handled above give null; any other object gives its
        // toString.
        return node == null || node instanceof SqlStatement ? null : node.toString();
    }

    protected String formatSelect(SelectStatement s) {
        if (s instanceof SetOperationStatement) {
            SetOperationStatement u = (SetOperationStatement) s;
            // Both sides are written through generate with the operator text between them; no
            // parentheses are added around either side.
            return generate(u.getLeft()) + " " + u.operator + " " + generate(u.getRight());
        }
        StringBuilder sb = new StringBuilder();
        // The clauses are always written in this order: WITH, SELECT [DISTINCT], columns, FROM,
        // WHERE, GROUP BY, HAVING, ORDER BY, LIMIT, OFFSET. Only the select list writes aliases.
        // WITH and FROM may be null, but the group-by and order-by lists must not be null.
        if (s.getWithClause() != null && !s.getWithClause().isEmpty())
            sb.append("WITH ").append(join(s.getWithClause(), false)).append(' ');
        sb.append("SELECT ");
        if (s.isDistinct())
            sb.append("DISTINCT ");
        // An empty select list is written as "*".
        sb.append(s.getColumns().isEmpty() ? "*" : join(s.getColumns(), true));
        if (s.getFrom() != null && !s.getFrom().isEmpty())
            sb.append(" FROM ").append(join(s.getFrom(), false));
        if (s.getWhere() != null)
            sb.append(" WHERE ").append(formatExpression(s.getWhere()));
        if (!s.getGroupBy().isEmpty())
            sb.append(" GROUP BY ").append(join(s.getGroupBy(), false));
        if (s.getHaving() != null)
            sb.append(" HAVING ").append(formatExpression(s.getHaving()));
        if (!s.getOrderBy().isEmpty())
            sb.append(" ORDER BY ").append(join(s.getOrderBy(), false));
        if (s.getLimit() != null)
            sb.append(" LIMIT ").append(formatExpression(s.getLimit()));
        if (s.getOffset() != null)
            sb.append(" OFFSET ").append(formatExpression(s.getOffset()));
        return sb.toString();
    }

    /**
     * The source is written as a parenthesized reference, a parenthesized subquery, or
     * catalog.schema.name, with empty parts skipped. With quoteNames set, schema PUBLIC and name
     * "my table" give PUBLIC. followed by quoter.quote("my table"). After the source come the
     * alias, then the pivot, unpivot and sample texts, then the lateral entries, then one join.
     * The join's own table carries any further join, so a chain is written by recursion.
     */
    protected String formatTable(InformationSchemaQueryBuilder t) {
        StringBuilder sb = new StringBuilder();
        if (t.getReference() != null)
            sb.append('(').append(formatTable(t.getReference())).append(')');
        else if (t.getSubquery() != null)
            sb.append('(').append(formatSelect(t.getSubquery())).append(')');
        else {
            String[] parts = { t.getCatalog(), t.getSchema() };
            for (int i = 0; i < parts.length; i++)
                if (!StringUtils.isNullOrEmpty(parts[i]))
                    sb.append(name(t, i == 0 ? "catalog" : "schema", parts[i], !quoteNames)).append('.');
            sb.append(name(t, "name", t.getName(), !quoteNames));
        }
        if (t.hasAlias())
            sb.append(" AS ").append(name(t, "alias", t.getAlias(), true));
        for (Object clause : new Object[] { t.getPivot(), t.getUnpivot(), t.getSample() })
            if (clause != null)
                sb.append(' ').append(clause instanceof Pivot ? ((Pivot) clause).text : ((SampleClause) clause).text);
        // Lateral entries form a linked chain through getNext, and each is written as CROSS APPLY.
        for (LateralEntry e = t.getLateral(); e != null; e = e.getNext())
            sb.append(" CROSS APPLY ").append(formatLateral(e));
        JoinSource j = t.getJoin();
        if (j != null) {
            sb.append(' ').append(j.getJoinType()).append(" JOIN ").append(formatTable(j.getTable()));
            // ON is written only when the join has a condition.
            if (j.getCondition() != null)
                sb.append(" ON ").append(formatExpression(j.getCondition()));
        }
        return sb.toString();
    }

    /** MERGE INTO target USING source ON condition WHEN MATCHED THEN UPDATE SET ... WHEN NOT MATCHED THEN INSERT (...) VALUES (...) */
    protected String formatMerge(MergeStatement m) {
        StringBuilder sb = new StringBuilder("MERGE INTO ").append(formatTable(m.getTarget())).append(" USING ")
                .append(formatTable(m.getSource())).append(" ON ").append(formatExpression(m.getCondition()));
        for (Object action : m.getActions()) {
            boolean insert = action instanceof MergeInsertClause;
            // Insert and update actions supply their columns, and a delete action has none. In
            // each column item, getName gives the column and getExpression gives the value.
            ExpressionList columns = insert ? ((MergeInsertClause) action).columns : action instanceof DeleteAction ? new ExpressionList() : ((MergeUpdateClause) action).columns;
            List<String> names = new ArrayList<>(), values = new ArrayList<>();
            for (Object o : columns) {
                // Column names here are written as they are, without formatName.
                names.add(((Expression) o).getName());
                values.add(formatExpression(((BaseExpression) o).getExpression()));
            }
            if (action instanceof DeleteAction)
                sb.append(" WHEN MATCHED THEN DELETE");
            else if (insert)
                sb.append(" WHEN NOT MATCHED THEN INSERT (").append(String.join(", ", names)).append(") VALUES (").append(String.join(", ", values)).append(')');
            else if (!names.isEmpty()) {
                sb.append(" WHEN MATCHED THEN UPDATE SET ");
                for (int i = 0; i < names.size(); i++)
                    sb.append(i > 0 ? ", " : "").append(names.get(i)).append(" = ").append(values.get(i));
            }
        }
        return sb.toString();
    }

    /** CREATE [type] TABLE table (name TYPE[(precision[, scale])] [NOT NULL], ...) from column descriptors. */
    protected String formatCreate(CreateTableStatement c) {
        List<String> cols = new ArrayList<>();
        for (Object o : c.getColumns()) {
            ColumnDescriptor d = (ColumnDescriptor) o;
            // An explicit type is written as it is. The internal type gets a precision and a scale
            // only when they are non-empty and not "0": NUMBER with precision 38 and scale 0 gives
            // NUMBER(38), and with scale 2 it gives NUMBER(38, 2).
            String type = d.type != null ? d.type : d.internalType;
            if (d.type == null && !StringUtils.isNullOrEmpty(d.precision) && !"0".equals(d.precision))
                type += "(" + d.precision + (StringUtils.isNullOrEmpty(d.scale) || "0".equals(d.scale) ? "" : ", " + d.scale) + ")";
            cols.add(formatName(d.name) + " " + type + (d.nullable ? "" : " NOT NULL"));
        }
        // The table type, when set, goes between CREATE and TABLE.
        return "CREATE " + (c.getTableType() == null ? "" : c.getTableType() + " ") + "TABLE " + formatTable(c.getTable()) + " (" + String.join(", ", cols) + ")";
    }

    protected String formatLateral(LateralEntry e) {
        StringBuilder sb = new StringBuilder(formatExpression(e.getFunction()));
        if (!StringUtils.isNullOrEmpty(e.getAlias()))
            sb.append(" AS ").append(e.getAlias());
        if (!e.getColumns().isEmpty()) {
            List<String> cols = new ArrayList<>();
            for (Object o : e.getColumns()) {
                ColumnDef c = (ColumnDef) o;
                // A lateral column's type is optional, and its length is written only together
                // with a type.
                cols.add(c.name + (c.dataType == null ? "" : " " + c.dataType + (c.length == null ? "" : "(" + c.length + ")")));
            }
            sb.append(" (").append(String.join(", ", cols)).append(')');
        }
        return sb.toString();
    }

    public String formatExpression(Expression e) {
        // A missing expression is written as the SQL literal NULL.
        if (e == null)
            return "NULL";
        if (e instanceof ValueNode) {
            ValueNode v = (ValueNode) e;
            if (v.isParameter())
                return "?";
            if (v.isNull())
                return "NULL";
            // Identifiers are written as raw text, and other literals are quoted by their value
            // type.
            return v.isIdentifier() ? v.getText() : v.getType().quoteValue(v.getText());
        }
        if (e instanceof ColumnReference) {
            InformationSchemaQueryBuilder t = ((ColumnReference) e).getTable();
            // The table prefix, either its alias or its name, is added only when the column has a
            // name and a table. Each part is quoted only when the source text quoted it.
            return (e.getName() != null && t != null ? name(t, t.hasAlias() ? "alias" : "name", t.getReferenceName(), true) + "." : "") + name((ColumnReference) e, "name", e.getName(), true);
        }
        if (e instanceof Wildcard)
            return (((Wildcard) e).getTable() == null ? "" : ((Wildcard) e).getTable().getPrefix()) + "*";
        if (e instanceof NamedArg)
            return (e.getName() == null ? "" : e.getName() + " => ") + formatExpression(((NamedArg) e).getExpression());
        if (e instanceof FunctionNode)
            return formatFunction((FunctionNode) e);
        if (e instanceof ComparisonNode) {
            ComparisonNode c = (ComparisonNode) e;
            return formatExpression(c.getLeft()) + " " + c.getOperator().sql + " " + formatExpression(c.getRight());
        }
        if (e instanceof LogicalExpression)
            return formatExpression(((LogicalExpression) e).getExpression());
        if (e instanceof LogicalNode) {
            LogicalNode l = (LogicalNode) e;
            // An operand gets parentheses only when it is a logical node with a different
            // operator. For a AND (b OR c), the OR side stays in parentheses, while a AND b AND c
            // needs none.
            return formatOperand(l.getLeft(), l.getOperator()) + " " + l.getOperator().name().toUpperCase() + " " + formatOperand(l.getRight(), l.getOperator());
        }
        if (e instanceof UnaryCondition)
            return "NOT (" + formatExpression(((UnaryCondition) e).getOperand()) + ")";
        if (e instanceof ExistsCondition)
            return "EXISTS (" + formatSelect(((ExistsCondition) e).getQuery()) + ")";
        if (e instanceof QuantifiedComparison) {
            QuantifiedComparison q = (QuantifiedComparison) e;
            return formatExpression(q.getLeft()) + " " + q.operator.sql + " " + q.quantifier + " (" + formatSelect(q.getQuery()) + ")";
        }
        if (e instanceof SubqueryExpression)
            return "(" + formatSelect(((SubqueryExpression) e).getQuery()) + ")";
        if (e instanceof SubqueryColumn || e instanceof NamedValue)
            return formatExpression(((BaseExpression) e).getExpression());
        if (e instanceof ListNode)
            return "(" + join(java.util.Arrays.asList(((ListNode) e).getItems()), false) + ")";
        if (e instanceof OrderItem)
            return formatExpression(((OrderItem) e).getExpression()) + (e.isDescending() ? " DESC" : "");
        // Any other expression is written by its name.
        return e.getName();
    }

    private String formatOperand(Expression e, LogicalOperator op) {
        // The check looks through a LogicalExpression wrapper, but the wrapper itself is what gets
        // formatted.
        Expression node = e instanceof LogicalExpression ? ((LogicalExpression) e).getExpression() : e;
        return node instanceof LogicalNode && ((LogicalNode) node).getOperator() != op ? "(" + formatExpression(e) + ")" : formatExpression(e);
    }

    protected String formatFunction(FunctionNode f) {
        List<Expression> args = f.getArguments();
        if (StringUtils.equalsIgnoreCase(f.getName(), "TRIM")) {
            try {
                return formatTrim(f);
            } catch (Exception ex) {
                // The checked exception is wrapped because formatExpression declares none.
                throw new DriverException(ex);
            }
        }
        // The arguments are an optional operand at index 0 (null for a searched CASE), then
        // WHEN/THEN pairs, then an odd last one as ELSE. For example, [x, 1, a, 2, b, c] gives
        // CASE x WHEN 1 THEN a WHEN 2 THEN b ELSE c END.
        if (StringUtils.equalsIgnoreCase(f.getName(), "CASE")) {
            StringBuilder sb = new StringBuilder("CASE");
            if (!args.isEmpty() && args.get(0) != null)
                sb.append(' ').append(formatExpression(args.get(0)));
            int i = 1;
            for (; i + 1 < args.size(); i += 2)
                sb.append(" WHEN ").append(formatExpression(args.get(i))).append(" THEN ").append(formatExpression(args.get(i + 1)));
            if (i < args.size())
                sb.append(" ELSE ").append(formatExpression(args.get(i)));
            return sb.append(" END").toString();
        }
        String sql = f.getName() + "(" + join(args, false) + ")";
        // A window spec adds an OVER clause after the call.
        return f.getWindowSpec() == null ? sql : sql + renderOver(f.getWindowSpec());
    }

    /** " OVER (PARTITION BY ... ORDER BY ...)" */
    public String renderOver(WindowSpec w) {
        List<String> parts = new ArrayList<>();
        if (!w.getPartitionBy().isEmpty())
            parts.add("PARTITION BY " + join(w.getPartitionBy(), false));
        if (!w.getOrderBy().isEmpty())
            parts.add("ORDER BY " + renderOrderBy(w.getOrderBy()));
        // With no partition and no order, this gives " OVER ()".
        return " OVER (" + String.join(" ", parts) + ")";
    }

    public String renderOrderBy(ExpressionList<OrderItem> items) {
        return join(items, false);
    }

    /** The database the SQL is written for. */
    public void setDatabaseType(DatabaseType type) {
        databaseType = type;
    }

    /** TRIM(LEADING|TRAILING|BOTH [chars] FROM value): the arguments are the mode, the characters and the value. */
    protected String formatTrim(FunctionNode fc) throws Exception {
        List<Expression> a = fc.getArguments();
        // The mode is the first argument and the value is always the last. The characters are
        // written only when there are three arguments and the middle one is not null, so [BOTH, s]
        // gives TRIM(BOTH FROM s).
        return "TRIM(" + formatExpression(a.get(0)) + (a.size() == 3 && a.get(1) != null ? " " + formatExpression(a.get(1)) : "")
                + " FROM " + formatExpression(a.get(a.size() - 1)) + ")";
    }

    /** A part of the node, named name: quoted where the text quoted that part, else as written when plain, else as formatName writes it. */
    private String name(SqlNode node, String part, String name, boolean plain) {
        // The node's quoted set records which of its parts were quoted in the source text. Those
        // parts are always quoted again. Other parts are written as they are when plain is set,
        // and otherwise through formatName.
        return node.quoted.contains(part) ? quoter.quote(name) : plain ? name : formatName(name);
    }

    /** Quotes a name that is not a plain identifier. */
    public String formatName(String name) {
        // A letter or underscore followed by letters, digits or underscores passes unchanged; "my
        // col" or "1abc" is quoted.
        return name.matches("[A-Za-z_][A-Za-z0-9_]*") ? name : quoter.quote(name);
    }

    private String join(List<?> items, boolean aliases) {
        List<String> out = new ArrayList<>();
        for (Object o : items) {
            // Each item goes back through generate, so tables, expressions and nested statements
            // in a list are all handled.
            String s = generate(o);
            if (aliases && o instanceof BaseExpression && ((BaseExpression) o).hasAlias())
                s += " AS " + name((BaseExpression) o, "alias", ((BaseExpression) o).getAlias(), true);
            out.add(s);
        }
        return String.join(", ", out);
    }
}
