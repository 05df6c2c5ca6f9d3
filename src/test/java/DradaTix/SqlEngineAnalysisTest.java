package DradaTix;

import static DradaTix.SqlTrees.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class SqlEngineAnalysisTest {

    /**
     * Every filter test sees only table "t" with id INTEGER(10) and name VARCHAR(50). Columns are
     * pushable or not depending on which of these two they are.
     */
    private static FilterResult filter(SelectStatement s) throws Exception {
        RequestConfig cfg = new RequestConfig();
        ColumnList cols = new ColumnList();
        cols.add(new ColumnMetadata("id", Types.INTEGER, 10));
        cols.add(new ColumnMetadata("name", Types.VARCHAR, 50));
        cfg.putTable("t", cols);
        // The filter gets its table list only through setContext; nothing is passed to the
        // constructor.
        PartialPlanFilter f = new PartialPlanFilter(null);
        f.setContext(cfg);
        return f.executeSelect(new ParsedStatement(new SessionContext(s)));
    }

    @Test
    void planFilterReportsWhatCannotBePushedDown() throws Exception {
        InformationSchemaQueryBuilder t = table("t", "t");
        FunctionNode charindex = fn("CHARINDEX", str("a"), col(t, "name"));
        FunctionNode countName = fn("COUNT", col(t, "name"));
        // COUNT(t.id) is left out of the expected report while COUNT(t.name) is in it, so
        // pushability of an aggregate depends on its argument column.
        SelectStatement s = select(list(col(t, "id"), charindex, countName, fn("COUNT", col(t, "id"))), t);
        s.setWhere(cmp(col(t, "id"), Operator.EQUAL, num(1)));
        FilterResult r = filter(s);
        assertEquals(FilterStatus.Partial, r.getStatus());
        // Reported select items keep select-list order. A WHERE on id alone is pushable and leaves
        // no Where entry.
        assertEquals(List.of(charindex, countName), r.getClauseItems().get(ClauseType.SelectListItem));
        assertNull(r.getClauseItems().get(ClauseType.Where));

        // A WHERE touching name is reported as one placeholder marker, not as the condition
        // itself. This still holds after AND-ing a pushable term and after wrapping in a
        // LogicalExpression.
        s.setWhere(cmp(col(t, "name"), Operator.EQUAL, str("x")));
        assertEquals(List.of(ClauseMarker.WHERE_PLACEHOLDER), filter(s).getClauseItems().get(ClauseType.Where));
        s.setWhere(Condition.logical(List.of(s.getWhere(), cmp(col(t, "id"), Operator.EQUAL, num(1))), LogicalOperator.And));
        assertEquals(List.of(ClauseMarker.WHERE_PLACEHOLDER), filter(s).getClauseItems().get(ClauseType.Where));
        // The cast needs the AND built just above to be a LogicalNode.
        s.setWhere(new LogicalExpression((LogicalNode) s.getWhere(), null, null, false));
        assertEquals(List.of(ClauseMarker.WHERE_PLACEHOLDER), filter(s).getClauseItems().get(ClauseType.Where));

        SelectStatement ok = select(list(col(t, "id")), t);
        assertEquals(FilterStatus.Complete, filter(ok).getStatus());
        // An unqualified column over an unaliased table still resolves to t.name and is reported
        // the same way.
        FunctionNode countBare = fn("COUNT", col(null, "name"));
        assertEquals(List.of(countBare), filter(select(list(countBare), table("t", null))).getClauseItems().get(ClauseType.SelectListItem));
        SetOperationStatement union = new SetOperationStatement(ok, "UNION", s);
        union.getOrderBy().add(new OrderItem(col(null, "name"), false));
        // The UNION report matches the second branch's own, and the ORDER BY on name adds nothing
        // to the select-list entry.
        assertEquals(List.of(charindex, countName), filter(union).getClauseItems().get(ClauseType.SelectListItem));
    }

    @Test
    void planFilterReportsAJoinAndEveryAggregateArgument() throws Exception {
        InformationSchemaQueryBuilder t = table("t", "t");
        // The ON condition uses name, so the whole join is reported and the plan becomes Partial
        // even though the select list is pushable.
        JoinSource join = new JoinSource(JoinType.INNER, table("t", "u"), cmp(col(t, "name"), Operator.EQUAL, str("x")));
        FilterResult r = filter(select(list(col(t, "id")), InformationSchemaQueryBuilder.named("t").alias("t").with(join).build()));
        assertEquals(FilterStatus.Partial, r.getStatus());
        assertTrue(r.getClauseItems().get(ClauseType.Join).contains(join));

        FunctionNode count = fn("COUNT", col(t, "id"), col(t, "name"));
        // A multi-argument aggregate is reported once, as a whole, when any argument is not
        // pushable.
        assertEquals(List.of(count), filter(select(list(count), t)).getClauseItems().get(ClauseType.SelectListItem));
    }

    private static ComparisonNode x(Operator op, Expression value) {
        return cmp(col(null, "x"), op, value);
    }

    /**
     * Each pair is checked on its own with a fresh QueryContext, so no earlier result carries
     * over.
     */
    private static boolean contradict(ComparisonNode a, ComparisonNode b) {
        return new ContradictionChecker().isContradictory(a, b, -1, new QueryContext());
    }

    @Test
    void contradictionOfRanges() {
        assertTrue(contradict(x(Operator.BIGGER, num(5)), x(Operator.SMALLER, num(3))));
        assertFalse(contradict(x(Operator.BIGGER, num(3)), x(Operator.SMALLER, num(5))));
        // x >= 5 and x < 5 share no value, but with <= 5 the value 5 satisfies both.
        assertTrue(contradict(x(Operator.BIGGER_EQUAL, num(5)), x(Operator.SMALLER, num(5))));
        assertFalse(contradict(x(Operator.BIGGER_EQUAL, num(5)), x(Operator.SMALLER_EQUAL, num(5))));
        assertTrue(contradict(x(Operator.EQUAL, num(5)), x(Operator.NOT_EQUAL, num(5))));
        assertTrue(contradict(x(Operator.EQUAL, num(5)), x(Operator.EQUAL, num(6))));
        // Unequal string literals are not flagged, unlike unequal numbers. LIKE is not treated as
        // an equality either.
        assertFalse(contradict(x(Operator.EQUAL, str("a")), x(Operator.EQUAL, str("b"))));
        assertFalse(contradict(x(Operator.LIKE, str("a%")), x(Operator.EQUAL, str("b"))));
    }

    @Test
    void contradictionWithNulls() {
        ValueNode nul = ValueNode.nullValue();
        // IS NULL contradicts an ordering comparison in either order. IS NOT NULL does not.
        assertTrue(contradict(x(Operator.IS, nul), x(Operator.BIGGER, num(5))));
        assertTrue(contradict(x(Operator.BIGGER, num(5)), x(Operator.IS, nul)));
        assertTrue(contradict(x(Operator.IS, nul), x(Operator.IS_NOT, nul)));
        assertFalse(contradict(x(Operator.IS, nul), x(Operator.IS, nul)));
        assertFalse(contradict(x(Operator.IS_NOT, nul), x(Operator.BIGGER, num(5))));
        ContradictionChecker cc = new ContradictionChecker();
        // A null check counts as redundant only when the compared value cannot be null. A null
        // literal, even inside an IN list, makes it necessary.
        assertTrue(cc.isRedundantNullCheck(x(Operator.EQUAL, num(1))));
        assertFalse(cc.isRedundantNullCheck(x(Operator.EQUAL, nul)));
        assertFalse(cc.isRedundantNullCheck(x(Operator.IN, new ListNode(num(1), nul))));
        assertTrue(cc.isDistinctFromEqualLiterals(cmp(str("a"), Operator.DISTINCT_FROM, str("a"))));
        assertFalse(cc.isDistinctFromEqualLiterals(cmp(str("a"), Operator.DISTINCT_FROM, str("b"))));
    }

    @Test
    void contradictionWithInLists() {
        assertTrue(contradict(x(Operator.IN, new ListNode(num(1), num(2))), x(Operator.IN, new ListNode(num(3), num(4)))));
        assertFalse(contradict(x(Operator.IN, new ListNode(num(1), num(2))), x(Operator.IN, new ListNode(num(2), num(4)))));
        assertTrue(contradict(x(Operator.IN, new ListNode(num(1), num(2))), x(Operator.EQUAL, num(3))));
        assertFalse(contradict(x(Operator.IN, new ListNode(num(1), num(2))), x(Operator.EQUAL, num(2))));
        // No member of (1, 2) is above 2.
        assertTrue(contradict(x(Operator.IN, new ListNode(num(1), num(2))), x(Operator.BIGGER, num(2))));
        assertTrue(contradict(x(Operator.NOT_IN, new ListNode(num(1), num(2))), x(Operator.EQUAL, num(2))));
        // Every member of the IN list is excluded by the NOT IN list.
        assertTrue(contradict(x(Operator.NOT_IN, new ListNode(num(1), num(2))), x(Operator.IN, new ListNode(num(1)))));
    }

    @Test
    void clauseValidatorRejectsSelectOnlyColumns() throws Exception {
        InformationSchemaQueryBuilder t = table("t", null);
        TableMetadata md = new TableMetadata();
        md.addSelectOnly("t", "secret");
        ValidationContext vc = new ValidationContext();
        WhereNode where = new WhereNode(null);
        vc.addClause(ClauseType.Where, where);
        ColumnNode use = new ColumnNode(where, col(t, "secret"), t);
        // Marking the use as inside a condition is what subjects it to the select-only rule.
        use.inCondition = true;
        ClauseValidator v = new ClauseValidator(new QuerySource(md, vc));
        v.registerClause(where, List.of(use));
        Exception e = assertThrows(DriverException.class, () -> v.validate(List.of(), List.of()));
        assertEquals("The column 'secret' of table 't' cannot be used in the WHERE clause.", e.getMessage());

        // Once the column is passed to collectSeenColumns, the same WHERE use no longer fails. A
        // fresh validator is used so the failure above leaves no state behind.
        ClauseValidator seen = new ClauseValidator(new QuerySource(md, vc));
        seen.registerClause(where, List.of(use));
        seen.collectSeenColumns(List.of(new ColumnNode(null, col(t, "secret"), t)));
        seen.validate(List.of(), List.of());

        ClauseNode order = new ClauseNode(null);
        vc.addClause(ClauseType.OrderBy, order);
        // The node is not kept. Constructing it with the ORDER BY clause as parent is the only
        // thing linking it to that clause.
        new ColumnNode(order, col(t, "secret"), t);
        ClauseValidator byOrder = new ClauseValidator(new QuerySource(md, vc));
        assertThrows(DriverException.class, () -> byOrder.validate(List.of(), List.of(order)));
    }

    @Test
    void minimizeCriteriaDropsRepeatedTerms() {
        LogicalNode where = and(cmp(col(null, "a"), Operator.EQUAL, num(1)),
                and(cmp(col(null, "b"), Operator.EQUAL, str("X")), and(cmp(col(null, "a"), Operator.EQUAL, num(1)), cmp(col(null, "b"), Operator.EQUAL, str("x")))));
        List<Exception> errors = new ArrayList<>();
        new MinimizeCriteriaVisitor(new VisitorSettings(), new QueryOptions(), errors).visit(where, new NodeContext());
        // The repeated a = 1 is removed. By default 'X' and 'x' count as equal, and the first
        // spelling is kept.
        assertEquals("a = 1 AND b = 'X'", sql(where));

        QueryOptions cs = new QueryOptions();
        cs.put("QueryEngineMode", "CaseSensitive");
        LogicalNode or = new LogicalNode(and(cmp(col(null, "b"), Operator.EQUAL, str("X")), cmp(col(null, "b"), Operator.EQUAL, str("X"))),
                LogicalOperator.Or, and(cmp(col(null, "c"), Operator.EQUAL, num(1)), cmp(col(null, "c"), Operator.EQUAL, num(1))));
        // Through walk, a repeated term is replaced by TRUE instead of being removed.
        new MinimizeCriteriaVisitor(null, cs, errors).walk(or, new NodeContext());
        assertEquals("(b = 'X' AND TRUE) OR (c = 1 AND TRUE)", sql(or));
        LogicalNode caseSensitive = and(cmp(col(null, "b"), Operator.EQUAL, str("X")), cmp(col(null, "b"), Operator.EQUAL, str("x")));
        new MinimizeCriteriaVisitor(null, cs, errors).walk(caseSensitive, new NodeContext());
        // In CaseSensitive mode the two literals differ, so both terms stay.
        assertEquals("b = 'X' AND b = 'x'", sql(caseSensitive));
        assertTrue(errors.isEmpty());
    }

    @Test
    void truePredicatesAreFound() {
        ComparisonNode always = cmp(num(1), Operator.EQUAL, num(1));
        LogicalNode where = and(cmp(col(null, "a"), Operator.EQUAL, num(1)), and(always, cmp(num(2), Operator.SMALLER, num(1))));
        List<ExpressionNode> found = new ArrayList<>();
        new TruePredicateWalker(found::add, new ArrayList<>()).walk(where, new DbContext());
        assertEquals(List.of(always), found);
        // Only the always-true 1 = 1 is reported and replaced. The always-false 2 < 1 is neither
        // reported nor changed.
        assertEquals("a = 1 AND TRUE AND 2 < 1", sql(where));
    }

    @Test
    void parseReadsStatementsIntoTreesAndKeepsWhatItCannotReadAsText() throws Exception {
        SessionContext s = SessionContext.parse("select a AS x, u.b y FROM s.t AS u, v WHERE (a = 1 OR b != 2) AND NOT c LIKE 'x%' "
                + "AND d NOT IN (1, ?) AND e IS NOT NULL AND f >= @p1 ORDER BY a DESC;");
        // Regenerated text uppercases keywords, adds AS, turns != into <> and @p1 into ?,
        // parenthesizes the operand of NOT, and drops the semicolon.
        assertEquals("SELECT a AS x, u.b AS y FROM s.t AS u, v WHERE (a = 1 OR b <> 2) AND NOT (c LIKE 'x%') AND d NOT IN (1, ?) "
                + "AND e IS NOT NULL AND f >= ? ORDER BY a DESC", s.getSql());
        DefaultSqlGenerator g = new DefaultSqlGenerator();
        g.generate(s.getParseTree());
        // The anonymous ? is named "1", being the first parameter, while a named parameter keeps
        // its @ name.
        assertArrayEquals(new String[] { "1", "@p1" }, g.getBindNames());
        DeleteStatement d = SessionContext.parse("DELETE FROM [sys_x] WHERE [TableName] = @p1").getDelete();
        assertEquals("sys_x", d.getTable().getName());
        // Brackets are stripped from names, and the names are written back with double quotes.
        assertEquals("DELETE FROM \"sys_x\" WHERE \"TableName\" = ?", sql(d));
        assertEquals("DROP TABLE IF EXISTS \"c\".s.t", SessionContext.parse("DROP TABLE IF EXISTS \"c\".s.t").getSql());
        String quoted = "SELECT \"Mixed\" AS \"My Alias\", \"Odd Name\".\"x\" FROM \"Odd Name\"";
        assertEquals(quoted, SessionContext.parse(quoted).getSql());
        // The quoted table name keeps its quotes while the alias is written bare.
        assertEquals("SELECT Tag.n FROM \"Tag\" AS Tag", SessionContext.parse("SELECT Tag.n FROM \"Tag\" Tag").getSql());
        assertEquals("CREATE TABLE a AS SELECT * FROM b", SessionContext.parse("create table a as select * from b").getSql());
        // Text that does not become a parse tree is returned unchanged by getRoot.
        for (String text : new String[] { "SELECT 1 + 1", "PUT file:///a.csv @~", "DELETE t", "SELECT a FROM t WHERE", "SELECT a FROM t LIMIT 5" })
            assertEquals(text, SessionContext.parse(text).getRoot());
        // The base dialect rejects DELETE without FROM. The Snowflake dialect reads PUT as a stage
        // request and LISTAGG as its own call type.
        assertThrows(DriverException.class, () -> NameParser.parseStatement(new RawName("DELETE t"), new SqlDialect()));
        SnowflakeSqlDialect snowflake = new SnowflakeSqlDialect();
        assertInstanceOf(StageRequest.class, NameParser.parseStatement(new RawName("PUT file:///a.csv @~"), snowflake));
        SelectStatement listagg = (SelectStatement) NameParser.parseStatement(new RawName("SELECT LISTAGG(a, ',') FROM t"), snowflake);
        assertInstanceOf(ListAggCall.class, listagg.getColumns().get(0));
    }
}
