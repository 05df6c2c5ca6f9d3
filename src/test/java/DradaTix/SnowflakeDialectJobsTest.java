package DradaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

/** Job S16: the Snowflake SQL dialect renders columns, ALTER, primary keys and names, and recognises the stage commands. */
class SnowflakeDialectJobsTest {
    final SnowflakeSqlDialect d = new SnowflakeSqlDialect();

    /**
     * Builds a column whose default is the empty string, which the rendered SQL below never shows.
     * A test that wants a default sets defaultValue after this call.
     */
    static ColumnDefinition column(String name, String type, String size, boolean nullable) {
        ColumnDefinition c = new ColumnDefinition();
        c.name = name;
        c.type = type;
        c.size = size;
        c.defaultValue = "";
        c.nullable = nullable;
        return c;
    }

    @Test
    void rendersColumnsAlterPrimaryKeysAndNames() throws Exception {
        // The quote inside my"id comes out doubled. The TEXT size of 200000000 is written as
        // VARCHAR(134217728), so a larger size renders at that cap.
        ColumnDefinition id = column("my\"id", "int", null, false), name = column("name", "TEXT", "200000000", true);
        id.primaryKey = true;
        name.defaultValue = "'x'";
        ExpressionList<ColumnDefinition> cols = new ExpressionList<>();
        cols.add(id);
        cols.add(name);
        // The primaryKey flag adds nothing to a bare column definition. PRIMARY KEY appears only
        // in the ADD action below.
        assertEquals("\"my\"\"id\" NUMBER(10, 0) NOT NULL", d.formatColumnDefinition(id));
        // Only the first column gets ADD; each later one is introduced by COLUMN. The empty
        // default of the first column writes no DEFAULT clause.
        assertEquals(" ADD COLUMN \"my\"\"id\" NUMBER(10, 0) NOT NULL PRIMARY KEY, COLUMN \"name\" VARCHAR(134217728) DEFAULT 'x'",
                d.formatAlterAction(new AddColumnAction(cols, false, false)));
        assertEquals("PRIMARY KEY(\"my\"\"id\")", d.formatPrimaryKey(cols));
        ExpressionList<ColumnDefinition> code = new ExpressionList<>();
        code.add(column("code", "CHAR", null, true));   // no size: the type's own default length
        assertEquals(" ADD COLUMN IF NOT EXISTS \"code\" CHAR", d.formatAlterAction(new AddColumnAction(code, true, false)));
        // Database, schema and table are each quoted on their own, and an embedded quote is
        // doubled.
        assertEquals("\"DB\".\"S\".\"T\"\"x\"", d.formatQualifiedName(InformationSchemaQueryBuilder.create("DB", "S", "T\"x").build()));
        assertEquals("\"a\"\"b\"", d.renderSchemaObject(new ColumnReference(null, "a\"b")));
    }

    @Test
    void recognisesStageCommands() throws Exception {
        assertTrue(d.parseStatement(new RawName("PUT file:///tmp/a.csv @~/in")) instanceof StageRequest);
        SqlStatement get = d.parseStatement(new RawName("GET @~/in file:///tmp/out"));
        assertEquals("/tmp/out", ((StageDescribeRequest) get).getLocalDirectory());
        assertEquals("GET @~/in file:///tmp/out", d.renderStatement(get));
        // Each stage command renders back to exactly the text it was parsed from.
        for (String sql : new String[] {"COPY INTO t FROM @s", "REMOVE @s", "LIST @s", "CREATE STAGE s", "DESCRIBE STAGE s"})
            assertEquals(sql, d.renderStatement(d.parseStatement(new RawName(sql))), sql);
        // A statement that is not a stage command parses to null, even one that starts like
        // DESCRIBE STAGE.
        assertNull(d.parseStatement(new RawName("DESCRIBE TABLE t")));
        assertNull(d.parseStatement(new RawName("SELECT 1")));
    }

    @Test
    void listAggAndCountBigAreWrittenForSnowflake() throws Exception {
        Expression e = d.parseFunction(new RawName("LISTAGG(DISTINCT name, ', ') WITHIN GROUP (ORDER BY name DESC) OVER (PARTITION BY dept)"));
        // A DISTINCT argument is written as DISTINCT(name). WITHIN GROUP and OVER are kept in
        // their order.
        assertEquals("LISTAGG(DISTINCT(name), ', ') WITHIN GROUP (ORDER BY name DESC) OVER (PARTITION BY dept)", d.formatFunction(e));
        SelectStatement s = (SelectStatement) NameParser.parseStatement(new RawName("SELECT dept FROM emp ORDER BY LISTAGG(name, ', ') WITHIN GROUP (ORDER BY name)"), d);
        assertEquals("LISTAGG(name, ', ') WITHIN GROUP (ORDER BY name)", d.formatFunction(s.getOrderBy().get(0).getExpression()));   // read as Snowflake reads it
        ExpressionList args = new ExpressionList();
        args.add(new ColumnReference(null, "x"));
        // COUNT_BIG is renamed to COUNT and keeps its arguments.
        assertEquals("COUNT(x)", d.formatFunction(new FunctionNode("COUNT_BIG", args)));
        // The STRING alias is read as VARCHAR, and its length stays as text.
        ColumnDefinition c = d.parseColumnDefinition(new RawName("name STRING(30)"));
        assertEquals(List.of("name", "VARCHAR", "30"), List.of(c.name, c.type, c.size));
        assertEquals("\"name\" VARCHAR(30)", d.formatColumnDefinition(c));   // no default: none written
        // A table constraint is not a column, so it parses to null.
        assertNull(d.parseColumnDefinition(new RawName("PRIMARY KEY (a)")));
    }
}
