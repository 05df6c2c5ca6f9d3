package DradaTix;

import static DradaTix.SqlTrees.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class SqlEngineEvalTest {

    private static ExpressionNode leaf(Object v) {
        return new ExpressionNode(null, new ExpressionValue(v), null, null, 0, 0);
    }

    @Test
    void scalarSubqueryGivesOneValue() throws Exception {
        // A database name unique to this test keeps its table apart from other tests. The
        // in-memory database goes away when the connection closes.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:scalar9")) {
            c.createStatement().execute("CREATE TABLE v(n INT)");
            EvalContext ctx = new EvalContext(c, 1, new QueryOptions());
            SelectStatement q = select(list(col(null, "n")), table("v", null));
            ScalarSubquery sq = new ScalarSubquery(true, List.of(), q, null, q, false, new QueryParams(), ctx);
            // An empty result gives SQL NULL and one row gives its value. The query runs again on
            // every evaluate, so the second row inserted makes it fail.
            assertTrue(sq.evaluate().isNull());
            c.createStatement().execute("INSERT INTO v VALUES (42)");
            assertEquals(42, sq.evaluate().getValue());
            c.createStatement().execute("INSERT INTO v VALUES (43)");
            DriverException e = assertThrows(DriverException.class, sq::evaluate);
            assertTrue(e.getMessage().startsWith("Cardinality violation"), e.getMessage());
        }
    }

    /**
     * Minimal binary node for the tests. combine unboxes both sides and cannot take nulls, which
     * is left to combineChecked.
     */
    static class Add extends BinaryExpression {
        Add(ExpressionNode l, ExpressionNode r) {
            super("+", null);
            setLeft(l);
            setRight(r);
        }

        @Override
        protected ExpressionValue combine(ExpressionValue l, ExpressionValue r) {
            return new ExpressionValue((Integer) l.getValue() + (Integer) r.getValue());
        }

        @Override
        protected ExpressionValue combineChecked(ExpressionValue l, ExpressionValue r) {
            return l.isNull() || r.isNull() ? new ExpressionValue(null) : combine(l, r);
        }

        @Override
        protected FunctionResult compute(ArgumentList arguments) {
            // Returns the first argument unchanged, which evaluate(ArgumentList) exercises below.
            return arguments.get(0);
        }
    }

    @Test
    void binaryAndFunctionNodesEvaluate() throws Exception {
        Add add = new Add(leaf(2), new Add(leaf(3), leaf(4)));
        // 2 + (3 + 4) = 9, and the tree counts as constant because every leaf is a literal.
        assertEquals(9, add.evaluate((EvaluationContext) null).getValue());
        assertTrue(add.isConstant());
        assertEquals(2, add.getChildren().size());
        assertNull(new Add(leaf(1), leaf(null)).evaluateChecked(null).getValue());
        List<ExpressionNode> seen = new ArrayList<>();
        add.visit(seen::add);
        assertEquals(3, seen.size());
        ArgumentList args = new ArgumentList();
        args.add(new ArgumentCursor("x"));
        assertEquals("x", add.evaluate(args).getValue());
        assertEquals(add, add.getSelfNodes()[0]);
        // A missing operand fails at evaluation, not at construction.
        assertThrows(IllegalStateException.class, () -> new Add(leaf(1), null).evaluate((EvaluationContext) null));

        AliasedExpression alias = new AliasedExpression(leaf(7), "a", 0, Types.INTEGER);
        assertEquals(7, alias.evaluate(null).getValue());
        assertFalse(alias.isFlattened());
    }

    @Test
    void logicalExpressionFoldsKnownTruth() throws Exception {
        ComparisonNode unknown = cmp(col(null, "a"), Operator.EQUAL, num(1));
        LogicalExpression and = new LogicalExpression(and(Conditions.FALSE, unknown), null, null, false);
        and.analyze(new AnalysisContext());
        // FALSE AND anything folds to FALSE without the unknown term being resolved.
        assertSame(Conditions.FALSE, and.getCondition());
        assertTrue(and.isConstant());

        LogicalExpression or = new LogicalExpression(new LogicalNode(unknown, LogicalOperator.Or, Conditions.TRUE), null, null, false);
        LogicalExpression top = new LogicalExpression(and(or, Conditions.TRUE), null, table("t", null), false);
        top.analyze(new AnalysisContext());
        // The inner OR with TRUE folds first, which lets the outer AND with TRUE fold as well.
        assertSame(Conditions.TRUE, top.getCondition());

        LogicalExpression open = new LogicalExpression(and(unknown, Conditions.TRUE), null, null, false);
        open.analyze(new AnalysisContext());
        // An AND that stays open has no folded condition, and its text keeps the TRUE term.
        assertNull(open.getCondition());
        assertEquals("a = 1 AND TRUE", sql(open));
        // The catalog comes from the table source, here "db".
        assertEquals("db", new LogicalExpression(and(unknown, unknown), null, InformationSchemaQueryBuilder.create("db", "s", "t").build(), false).getCatalog());
    }

    @Test
    void comparableListComparesAndSearches() throws Exception {
        CompareContext ctx = new CompareContext(true);
        SimpleComparableList l = ComparableList.create(true, "l", null, null, null);
        SimpleComparableList r = ComparableList.create(true, "r", null, null, null);
        for (int i = 0; i < 12; i++) {
            l.add(num(i));
            r.add(num(i));
        }
        assertEquals(0, l.compare(r, ctx));
        assertEquals(0, l.compare(r, new CompareContext(false)));
        // Repeated lookups of the same value must keep giving the same answer.
        for (int i = 0; i < 13; i++)
            assertTrue(l.contains(num(11), ctx));
        assertFalse(l.contains(num(12), ctx));
        r.set(3, num(1));
        // Index 3 now holds 1 in r against 3 in l, so l compares greater.
        assertTrue(l.compare(r, ctx) > 0);
        assertTrue(l.isConstant());
        assertFalse(l.isNull());
        assertEquals(Types.JAVA_OBJECT, l.describeColumn(0, -1).getType());
    }

    @Test
    void sinAndListAggregate() throws Exception {
        SinFunction sin = new SinFunction();
        assertEquals(1.0, (Double) sin.evaluate(null, new Object[] { Math.PI / 2 }), 1e-12);
        // A null argument gives null, and a missing argument throws instead.
        assertNull(sin.evaluate(null, new Object[] { null }));
        assertThrows(FunctionException.class, () -> sin.evaluate(null, new Object[0]));

        EvalContext ctx = new EvalContext(null, 0, null);
        ListAggregator agg = new ListAggregator();
        List<SqlValue> dash = List.of(new ScalarValue("-", Types.VARCHAR, null));
        agg.accumulate(new ScalarValue("a", Types.VARCHAR, null), dash, ctx);
        agg.accumulate(new ScalarValue(null, Types.VARCHAR, null), dash, ctx);
        agg.accumulate(new ScalarValue(new java.math.BigDecimal("2.50"), Types.DECIMAL, null), dash, ctx);
        // The null value is skipped, adding no extra separator. The decimal keeps its scale as
        // "2.50".
        assertEquals("a-2.50", agg.getValue());
        assertEquals("a-2.50", agg.copy().getValue());
        agg.reset();
        assertTrue(agg.isEmpty());
        // With no separator list the separator is a comma.
        agg.accumulate(new ScalarValue("b", Types.VARCHAR, null), null, ctx);
        agg.accumulate(new ScalarValue("c", Types.VARCHAR, null), null, ctx);
        assertEquals("b,c", agg.getValue());
    }

    @Test
    void hoppingWindowGroupsValues() throws Exception {
        HoppingWindow w = new HoppingWindow(fn("HOPPINGWINDOW", new IdentifierNode("minute"), num(3), num(1)), new WindowContext());
        assertEquals(Types.INTEGER, w.validateParams(new ValidationContext()).getType());
        assertEquals("minute", w.getParams().get(0).getValue());
        List<Integer> depths = new ArrayList<>();
        for (int i = 0; i < 6; i++)
            depths.add(w.nextWindow(null, i).depth());
        // The depth grows by one per step up to 3, then holds.
        assertEquals(List.of(1, 2, 3, 3, 3, 3), depths);
        HoppingWindow parsed = new HoppingWindow((FunctionNode) NameParser.parseExpression(new RawName("HOPPINGWINDOW(minute, 3, 1)")), new WindowContext());
        parsed.validateParams(new ValidationContext());
        for (int i = 0; i < 6; i++)
            assertEquals(depths.get(i), parsed.nextWindow(null, i).depth());

        // (minute, 2, 3) is rejected when parameters are validated. The two cases below fail
        // already in the constructor.
        assertThrows(DriverException.class, () -> new HoppingWindow(fn("HOPPINGWINDOW", new IdentifierNode("minute"), num(2), num(3)), null).validateParams(null));
        // 4.5 is not an integer, which fails with ArithmeticException rather than a driver error.
        assertThrows(ArithmeticException.class, () -> new HoppingWindow((FunctionNode) NameParser.parseExpression(new RawName("HOPPINGWINDOW(minute, 4.5, 2)")), new WindowContext()).validateParams(new ValidationContext()));
        assertThrows(DriverException.class, () -> new HoppingWindow(fn("HOPPINGWINDOW", fn("NOW")), null));
        assertThrows(DriverException.class, () -> new HoppingWindow(fn("HOPPINGWINDOW", new IdentifierNode("minute")), null));
    }

    @Test
    void valueNodesAndColumnMap() throws Exception {
        DoubleValueNode n = new DoubleValueNode();
        assertEquals(0.0, n.getValue().getNumber());
        n.setValue(new DoubleValue(2.5));
        n.setBaseValue("2.5");
        DoubleValueNode copy = (DoubleValueNode) n.copy();
        n.init();
        assertEquals(2.5, copy.getValue().getNumber());
        assertEquals("2.5", copy.getBaseValue());
        // The copy keeps value and base text after init clears the original's base value, so the
        // two do not share that state.
        assertNull(n.getBaseValue());

        ColumnReference a = col(null, "a"), b = col(null, "b");
        ColumnMetadata ca = new ColumnMetadata("a", Types.INTEGER, 10), cb = new ColumnMetadata("b", Types.VARCHAR, 5);
        ExpressionColumnMap map = new ExpressionColumnMap(list(a, b), new ColumnMetadata[] { ca, cb });
        assertSame(cb, map.resolve(null, b));
        // Lookup is by node identity: an equal but distinct reference does not resolve.
        assertNull(map.resolve(null, col(null, "b")));
    }
}
