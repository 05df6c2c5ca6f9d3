package DradaTix;

import static DradaTix.SqlTrees.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class SqlEngineRewriteTest {

    @Test
    void crossApplyBecomesJoinedSubquery() throws Exception {
        InformationSchemaQueryBuilder t = InformationSchemaQueryBuilder.named("t").alias("t")
                .with(new LateralEntry(fn("STRING_SPLIT", col(null, "tags"), str(",")), "s", null, null)).build();
        SelectStatement s = select(list(new Wildcard(null)), t);
        Rewritten r = new CrossApplyRewriter(new RewriteContext(s), null).rewrite(new RewriteOptions(), new RewriteContext(s), true);
        // The applied call is written as quoted text with its own quotes doubled. Its output
        // column becomes 's.value', and the unqualified tags is qualified with t.
        assertEquals("SELECT * FROM t AS t INNER JOIN (SELECT CROSSAPPLY(OUTPARNUM => 1, P1 => 's.value', INPARNUM => 2, t.tags, ',', "
                + "CA => 'STRING_SPLIT(t.tags, '','') AS s (value varchar(2000))') FROM #dummy AS s) AS s", sql(r.getStatement()));
        // Without a lateral entry rewriteQuery returns null.
        assertNull(new CrossApplyRewriter(null, null).rewriteQuery(new RewriteContext(select(list(), table("u", null)))));
    }

    @Test
    void crossApplyBindsColumnToTheFunctionThatGivesIt() throws Exception {
        ColumnDef value = new ColumnDef();
        value.name = "v";
        LateralEntry second = new LateralEntry(fn("UPPER", col(null, "v")), "b", null, null);
        LateralEntry first = new LateralEntry(fn("SPLIT", col(null, "tags")), "a", list(value), second);
        SelectStatement s = select(list(), InformationSchemaQueryBuilder.named("t").with(first).build());
        String out = sql(new CrossApplyRewriter(null, null).rewriteQuery(new RewriteContext(s)));
        // The second function's column v is bound to the first entry's alias a.
        assertTrue(out.contains("TABLEFUNCTION(UPPER(a.v))"), out);
        assertTrue(out.contains("SPLIT(t.tags)"), out);
    }

    @Test
    void crossApplyOnTheJoinedSideKeepsTheOtherParts() throws Exception {
        InformationSchemaQueryBuilder applied = InformationSchemaQueryBuilder.named("t").alias("t")
                .with(new LateralEntry(fn("STRING_SPLIT", col(null, "tags"), str(",")), "s", null, null)).build();
        InformationSchemaQueryBuilder p = InformationSchemaQueryBuilder.named("p").with(new Pivot(false, "PIVOT(SUM(v) FOR k IN ('a'))"))
                .with(new SampleClause("SAMPLE (10)")).with(new JoinSource(JoinType.INNER, applied, null)).build();
        String out = sql(new CrossApplyRewriter(null, null).rewriteQuery(new RewriteContext(select(list(), p))));
        // The pivot and sample of the left table stay ahead of the join.
        assertTrue(out.startsWith("SELECT * FROM p PIVOT(SUM(v) FOR k IN ('a')) SAMPLE (10) INNER JOIN t AS t INNER JOIN"), out);

        InformationSchemaQueryBuilder q = InformationSchemaQueryBuilder.of(select(list(col(null, "tags")), table("u", null))).alias("q")
                .with(new LateralEntry(fn("STRING_SPLIT", col(null, "tags"), str(",")), "s", null, null)).build();
        out = sql(new CrossApplyRewriter(null, null).rewriteQuery(new RewriteContext(select(list(), q))));
        // A derived table keeps its subquery in front of the join.
        assertTrue(out.startsWith("SELECT * FROM (SELECT tags FROM u) AS q INNER JOIN"), out);
    }

    @Test
    void nestedQueryAppliesLimitAndOffsetOutside() throws Exception {
        SelectStatement s = select(list(col(null, "a")), table("t", null));
        s.setLimit(num(10));
        s.setOffset(num(5));
        RewriteContext ctx = new RewriteContext(s, Capability.Offset);
        assertEquals("SELECT * FROM (SELECT a FROM t) AS NESTED_QUERY_mq1234567890 LIMIT 10 OFFSET 5",
                sql(new NestedQueryRewriter(ctx).rewriteQuery(ctx, new RewriteState())));

        RewriteContext noOffset = new RewriteContext(s);
        // Without the Offset capability the OFFSET is dropped entirely; it is not emulated.
        assertEquals("SELECT * FROM (SELECT a FROM t) AS NESTED_QUERY_mq1234567890 LIMIT 10",
                sql(new NestedQueryRewriter(noOffset).rewriteQuery(noOffset, new RewriteState())));

        SelectStatement plain = select(list(col(null, "a")), table("t", null));
        RewriteContext bound = new RewriteContext(plain, Capability.Offset);
        bound.values.put(plain.getKey(), new BoundValue(3, true));
        // With a bound value stored for the statement key and no limit set, nothing is appended
        // outside.
        assertEquals("SELECT * FROM (SELECT a FROM t) AS NESTED_QUERY_mq1234567890",
                sql(new NestedQueryRewriter(bound).rewriteQuery(bound, new RewriteState())));
    }

    @Test
    void outerJoinKeepsTheJoinCondition() throws Exception {
        InformationSchemaQueryBuilder a = table("a", null), b = table("b", null);
        SelectStatement s = select(list(col(a, "x")), a, b);
        s.setWhere(cmp(col(a, "id"), Operator.EQUAL, col(b, "id")));
        new OuterJoinRewriter(null, new ArrayList<>(), JoinType.LEFT).visit(s, null, new QueryContext());
        // The WHERE equality moves into the ON clause and the WHERE is left empty.
        assertEquals("SELECT a.x FROM a LEFT JOIN b ON a.id = b.id", sql(s));
    }

    @Test
    void countDistinctAndDummyTable() throws Exception {
        SelectStatement s = select(list(new FunctionNode("COUNT", "n", list(fn("DISTINCT", col(null, "x"))))), table("t", null));
        // Visiting the UNION reaches s as its first branch. The column is qualified with t, and
        // the alias n is kept.
        new CountDistinctRewriter(null, new ArrayList<>()).visit(new SetOperationStatement(s, "UNION", select(list(num(1)))), null, null);
        assertEquals("SELECT COUNT_DISTINCT(t.x) AS n FROM t", sql(s));

        SelectStatement noFrom = select(list(num(1)));
        noFrom.getOrderBy().add(new OrderItem(num(1), false));
        new DummyElementInjector(null, new ArrayList<>()).process(noFrom, new VisitorContext(), new ParserContext());
        // A FROM-less select gets the dummy table, and its ORDER BY is dropped.
        assertEquals("SELECT 1 FROM #DUMMY", sql(noFrom));
    }

    @Test
    void expressionRewrites() throws Exception {
        FunctionNode coalesce = new FunctionNode("COALESCE", "c", list(col(null, "a"), col(null, "b"), num(0)));
        // Arguments are tested in order, and the last one becomes the ELSE.
        assertEquals("CASE WHEN a IS NOT NULL THEN a WHEN b IS NOT NULL THEN b ELSE 0 END", sql(new CoalesceRewriter().rewrite(coalesce)));
        assertEquals("c", ((FunctionNode) new CoalesceRewriter().rewrite(coalesce)).getAlias());

        OctetLengthTranslator olt = new OctetLengthTranslator();
        FunctionNode len = fn("LENGTH", col(null, "s"));
        assertTrue(olt.canRewrite(len));
        FunctionNode octet = (FunctionNode) olt.rewrite(len);
        assertEquals("OCTET_LENGTH(s)", sql(octet));
        // The rewritten call is aliased with the original function name.
        assertEquals("LENGTH", octet.getAlias());

        DatePartRewriter dpr = new DatePartRewriter();
        assertEquals("DAYNAME(d)", sql(dpr.rewrite(fn("DATENAME", new IdentifierNode("day"), col(null, "d")))));
        assertEquals("MONTHNAME(d)", sql(dpr.rewrite(fn("DATENAME", new IdentifierNode("month"), col(null, "d")))));
        // Only day and month have named functions; other parts fall back to DATE_PART.
        assertEquals("DATE_PART(year, d)", sql(dpr.rewrite(fn("DATENAME", new IdentifierNode("year"), col(null, "d")))));
    }

    @Test
    void caseUsedAsCondition() throws Exception {
        FunctionNode kase = fn("CASE", null, cmp(col(null, "a"), Operator.BIGGER, num(1)));
        Expression where = new CaseExpressionRewriter().rewrite(ClauseType.Where, and(kase, cmp(col(null, "b"), Operator.EQUAL, num(2))));
        // A CASE with only a condition becomes a 1/0 CASE compared with 1.
        assertEquals("CASE WHEN a > 1 THEN 1 ELSE 0 END = 1 AND b = 2", sql(where));

        FunctionNode other = fn("CASE", null, cmp(col(null, "a"), Operator.BIGGER, num(1)), num(1), num(0));
        Expression isNull = new CaseExpressionRewriter().rewrite(ClauseType.Where, cmp(other, Operator.IS, ValueNode.nullValue()));
        // IS NULL on a CASE becomes a comparison with 0.
        assertEquals("CASE WHEN a > 1 THEN 1 ELSE 0 END = 0", sql(isNull));

        DeleteStatement delete = new DeleteStatement();
        delete.setWhereCondition(and(fn("CASE", null, cmp(col(null, "a"), Operator.BIGGER, num(1))), cmp(col(null, "b"), Operator.EQUAL, num(2))));
        // A DELETE's WHERE is rewritten the same way through the session.
        new CaseExpressionRewriter().rewrite(new SessionContext(delete));
        assertEquals("CASE WHEN a > 1 THEN 1 ELSE 0 END = 1 AND b = 2", sql(delete.getWhereCondition()));
    }

    @Test
    void operatorSwapRequalifiesWithTheOuterTable() throws Exception {
        InformationSchemaQueryBuilder inner = table("src", "s"), outer = table("tgt", "o"), any = table("x", null);
        OperatorSwapRule rule = new OperatorSwapRule(inner, outer);
        // The column's own table is ignored and replaced by the outer alias. A literal on the left
        // is moved to the right.
        assertEquals("o.id = 5", sql(rule.rewrite(cmp(col(any, "id"), Operator.EQUAL, num(5)))));
        assertEquals("o.id = 5", sql(rule.rewrite(cmp(num(5), Operator.EQUAL, col(any, "id")))));
        // A bare identifier on the right takes the inner alias s.
        assertEquals("o.id = s.id", sql(rule.rewrite(cmp(col(any, "id"), Operator.EQUAL, new IdentifierNode("id")))));
    }

    @Test
    void operatorSwapMirrorsAnOrderingOperator() throws Exception {
        OperatorSwapRule rule = new OperatorSwapRule(table("src", "s"), table("tgt", "o"));
        // Swapping sides mirrors the operator: 5 < id becomes id > 5.
        assertEquals("o.id > 5", sql(rule.rewrite(cmp(num(5), Operator.SMALLER, col(table("x", null), "id")))));
        // After the swap the identifier is on the left and takes the outer alias o.
        assertEquals("o.id <= 5", sql(rule.rewrite(cmp(num(5), Operator.BIGGER_EQUAL, new IdentifierNode("id")))));
    }
}
