package DradaTix;

import static DradaTix.SqlTrees.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class SqlEngineTypesTest {

    @Test
    void tableScanTakesTheDataFeedType() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("length", "8");
        // The length setting of 8 overrides the size of the typed column below.
        TableScanEnricher scan = new TableScanEnricher(new TableSource(str("t")), new CacheControl(settings), "t");
        ColumnObject price = new ColumnObject("price", Types.VARCHAR, 20, new ColumnProperty(new ExtraData("type=decimal; precision=10;scale=2;unit=EUR")));
        ColumnMetadata c = scan.buildColumn("t", 3, 0, price);
        // The type in the extra data overrides VARCHAR, and its precision replaces the declared
        // 20.
        assertEquals(Types.DECIMAL, c.getType());
        assertEquals(10, c.getPrecision());
        assertEquals(8, c.size);
        assertEquals("price", c.getName());
        // Remarks list the keys sorted, each pair separated by "; ".
        assertEquals("precision=10; scale=2; type=decimal; unit=EUR", scan.getRemarks());
        ColumnMetadata qty = scan.buildColumn("t", 4, 0, new ColumnObject("qty", Types.INTEGER, 10, new ColumnProperty(new ExtraData("unit=pcs"))));
        // Without a type key the column keeps its own type and size, and the length setting does
        // not apply.
        assertEquals(Types.INTEGER + " 10", qty.getType() + " " + qty.size);
        assertEquals(Types.NUMERIC, scan.buildColumn("t", 5, 0, new ColumnObject("n", Types.VARCHAR, 20, new ColumnProperty(new ExtraData("type=number")))).getType());
    }

    @Test
    void customCompareOperatorComesFromTheConfiguration() throws Exception {
        // The registry is shared by all tests, so the finally block removes the entry again.
        ConfigRegistry.instance.put(ConfigKey.SQLDialectCustomCompareOp, new String[] { "ILIKE", "RLIKE" });
        try {
            // Matching ignores case and quotes and returns the configured spelling.
            assertEquals("RLIKE", new CustomCompareOpFinder().find(new RawName("\"rlike\"")));
            assertNull(new CustomCompareOpFinder().find(new RawName("GLOB")));
        } finally {
            ConfigRegistry.instance.remove(ConfigKey.SQLDialectCustomCompareOp);
        }
        // Once the entry is removed, no operator is found at all.
        assertNull(new CustomCompareOpFinder().find(new RawName("ILIKE")));
    }

    @Test
    void valueTypesAndScriptReference() throws Exception {
        QuotedStringType q = new QuotedStringType("name");
        // Embedded double quotes are doubled, as single quotes are in string literals below.
        assertEquals("\"a\"\"b\"", q.quoteValue("a\"b"));
        assertEquals("\"x\"", sql(new ValueNode(q, "x")));
        assertEquals("name", q.copy().getText());
        q.getProperties().setProperty("k", "v");
        // Properties set on the type are visible through its metadata object.
        assertEquals("v", ((BasicSessionContext) q.getMetadata()).getProperties().getProperty("k"));
        assertEquals("'it''s'", sql(str("it's")));

        BoundedNumberType n = new BoundedNumberType();
        // Values are rounded to four decimal places: 12.34567 becomes 12.3457. An over-long value
        // throws instead.
        assertEquals("12.3457", n.quoteValue("12.34567"));
        assertThrows(ArithmeticException.class, () -> n.quoteValue("1234567890123456"));
        assertEquals(0x16, new FixedTypeDescriptor().getTag());

        List<String> parsed = new ArrayList<>();
        ScriptSource referee = new ScriptSource("lib", "var x = 1;") {
        };
        SourceReference ref = new SourceReference("inc", referee);
        ref.setFileName("main.js");
        ref.setLine(12);
        // load passes the referenced source's id and text to the callback. The location joins file
        // name and line.
        assertTrue(ref.load((id, text) -> parsed.add(id + ":" + text)));
        assertEquals(List.of("lib:var x = 1;"), parsed);
        assertEquals("main.js:12", ref.getLocation());
    }

    @Test
    void indexedArgumentBecomesAnInteger() throws Exception {
        ArgumentList args = new ArgumentList();
        args.add(new ArgumentCursor("12"));
        args.add(new ArgumentCursor(7.9));
        IndexedArgumentFunction f = new IndexedArgumentFunction(null, new FunctionSpec());
        assertEquals(12, f.evaluate(args, 0, false).getValue());
        // 7.9 is truncated to 7, not rounded.
        assertEquals(7, f.evaluate(args, 1, false).getValue());
        // An index past the list gives 0.
        assertEquals(0, f.evaluate(args, 5, false).getValue());
        args.set(0, new ArgumentCursor("3"));
        // With the raw flag the value comes back unconverted.
        assertEquals("3", f.evaluate(args, 0, true).getValue());
    }

    @Test
    void callStatementSql() throws Exception {
        InformationSchemaQueryBuilder p = InformationSchemaQueryBuilder.create(null, "dbo", "p").build();
        CallStatementSql call = new CallStatementSql(new CallStatement(p, list(new NamedArg(null, new ValueNode(ValueType.PARAMETER, "?")),
                new NamedArg(null, new IdentifierNode("x")), new NamedArg(null, num(1)))));
        // Parameters, identifiers and literals are written as given.
        assertEquals("CALL dbo.p(?, x, 1)", call.buildCallStatement());
        assertEquals("dbo.p(?, x, 1)", call.buildInvocation());
        assertEquals("dbo.p()", new CallStatementSql(new CallStatement(p, list())).buildInvocation());
        // LEADING becomes LTRIM with the column first. TRAILING without characters becomes RTRIM
        // with one argument.
        assertEquals("LTRIM(s, 'x')", call.generate(fn("TRIM", new IdentifierNode("LEADING"), str("x"), col(null, "s"))));
        assertEquals("RTRIM(s)", call.generate(fn("TRIM", new IdentifierNode("TRAILING"), col(null, "s"))));
        // BOTH keeps the standard TRIM form.
        assertEquals("TRIM(BOTH 'x' FROM s)", sql(fn("TRIM", new IdentifierNode("BOTH"), str("x"), col(null, "s"))));
        // A column name containing a space is quoted in the assignment.
        assertEquals("\"a b\" = 1, c", call.buildAssignments(list(new ColumnReference("a b", num(1)), col(null, "c"))));
    }

    @Test
    void statementsAreClassified() {
        assertEquals(SqlCommandType.SHOW_COLUMNS, ClassifiedStatement.classify("1", new ShowStatement(4)).getType());
        assertEquals(SqlCommandType.SHOW_TABLES, ClassifiedStatement.classify("1", new ShowStatement(33)).getType());
        assertEquals(SqlCommandType.SHOW_OTHERS, ClassifiedStatement.classify("1", new ShowStatement(7)).getType());
        assertEquals(SqlCommandType.SELECT, ClassifiedStatement.classify("1", new SetOperationStatement(null, "UNION", null)).getType());
        assertEquals(SqlCommandType.EXEC, ClassifiedStatement.classify("1", new CallStatement(null, list())).getType());
        // A bare StatementContext is classified as INSERT.
        assertEquals(SqlCommandType.INSERT, ClassifiedStatement.classify("1", new StatementContext()).getType());
        assertEquals(SqlCommandType.UPSERT, ClassifiedStatement.classify("1", new UpsertStatement()).getType());
        ClassifiedStatement other = ClassifiedStatement.classify("7", null);
        assertEquals(SqlCommandType.OTHERS, other.getType());
        // A null statement is classified as OTHERS and still keeps its id.
        assertEquals("7", other.getId());
    }
}
