package DradaTix;

import static DradaTix.SqlTrees.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job S9: prepared statements (describe, JSON binds, MERGE and CALL rewrites) against the Snowflake stand-in. */
class SnowflakeStatementJobsTest extends SnowflakeStandInTest {
    static RequestConfig props;
    static SessionState session;

    @BeforeAll
    static void start() throws Exception {
        props = props("STMTDB");
        session = new PasswordAuthenticator(props).openSession();
        // T holds IDs 1, 2 and 5. ADD_INTS is the procedure called in the CALL rewrite test.
        for (String sql : new String[] {"CREATE TABLE T(ID INT PRIMARY KEY, NAME VARCHAR(20))", "INSERT INTO T VALUES (1, 'a'), (2, 'b'), (5, 'e')",
                "CREATE ALIAS ADD_INTS FOR 'java.lang.Integer.sum'"})
            QueryExecutor.executeSimpleQuery(sql, props, session).close();
        // The ID entry registered for T is what a MERGE uses as its key. NOKEY, registered without
        // such an entry, has its merge refused.
        ColumnList cols = new ColumnList();
        cols.add(new ColumnMetadata(0, null, null, "T", "ID", Types.INTEGER, 0, 10, 4, 0, false, false, false, false, true, true, true, null, null, null));
        cols.add(new ColumnMetadata("NAME", Types.VARCHAR, 20));
        props.putTable("T", cols);
    }

    static ValueNode param(String name) {
        return new ValueNode(ValueType.PARAMETER, name);
    }

    static BindValueList binds(BindValue... values) {
        BindValueList l = new BindValueList();
        l.addAll(Arrays.asList(values));
        return l;
    }

    static StatementExecutor executor(RequestConfig p, Object statement) {
        return new StatementExecutor(p, session, new ParsedStatement(new SessionContext(statement)));
    }

    /** SELECT ID, NAME FROM T WHERE ID = @ID */
    static SelectStatement selectById() {
        SelectStatement q = select(list(col(null, "ID"), col(null, "NAME")), table("T", null));
        q.setWhere(cmp(col(null, "ID"), Operator.EQUAL, param("@ID")));
        return q;
    }

    static List<List<Object>> query(String sql) throws Exception {
        return SnowflakeQueryJobsTest.rows(QueryExecutor.executeSimpleQuery(sql, props, session));
    }

    /**
     * The shared props are cloned so settings made in one test do not leak into others. The
     * arguments are name and value pairs, and an odd count throws ArrayIndexOutOfBoundsException.
     */
    static RequestConfig with(String... settings) {
        RequestConfig p = (RequestConfig) props.clone();
        for (int i = 0; i < settings.length; i += 2)
            p.setProperty(settings[i], settings[i + 1]);
        return p;
    }

    @Test
    void describeGivesResultAndBindMetadata() throws Exception {
        DescribeResult d = executor(props, selectById()).describe();
        assertEquals("ID", d.columns[0].getName());
        assertEquals(Types.VARCHAR, d.columns[1].getType());
        assertEquals(1, d.binds.length);
        // The bind is described under the position of its marker, counted from 1, not under its
        // name.
        assertEquals("1", d.binds[0].name);
    }

    @Test
    void executeWithBindingsSendsJsonBinds() throws Exception {
        ResultSet2 rs = executor(props, selectById()).executeWithBindings(binds(new BindValue("ID", Types.INTEGER, 5)), 0);
        assertEquals(List.of(List.of(5L, "e")), SnowflakeQueryJobsTest.rows(rs));
    }

    @Test
    void timestampsBoundAsTextAreFoundAgain() throws Exception {
        query("CREATE TABLE EVZ(ID INT, TS TIMESTAMP_NTZ)");
        RequestConfig text = with("BindingType", "TEXT");
        // With TEXT binding, the insert and the select must format the timestamp identically,
        // fraction included, for the equality to find the row.
        BindValue ts = new BindValue("TS", Types.TIMESTAMP, java.time.LocalDateTime.parse("2026-12-11T23:45:01.250"));
        executor(text, "INSERT INTO EVZ VALUES (1, @TS)").executeWithBindings(binds(ts), 0).close();
        assertEquals(List.of(List.of(1L)), SnowflakeQueryJobsTest.rows(executor(text, "SELECT ID FROM EVZ WHERE TS = @TS").executeWithBindings(binds(ts), 0)));
    }

    @Test
    void mergeInsertSendsAMerge() throws Exception {
        StatementContext insert = new StatementContext();
        insert.setTable(table("T", null));
        insert.setColumns(list(new ColumnReference(null, "ID", param("@ID")), new ColumnReference(null, "NAME", param("@NAME"))));
        RequestConfig p = with("mergeinsert", "true");
        StatementExecutor e = executor(p, insert);
        e.executeWithBindings(binds(new BindValue("ID", Types.INTEGER, 2), new BindValue("NAME", Types.VARCHAR, "B2")), 0).close();
        assertTrue(e.sql.startsWith("MERGE INTO T AS Target USING (SELECT ? AS ID) AS Source ON Target.ID = Source.ID"), e.sql);
        executor(p, insert).executeWithBindings(binds(new BindValue("ID", Types.INTEGER, 3), new BindValue("NAME", Types.VARCHAR, "c")), 0).close();
        assertEquals(List.of(List.of(2L, "B2"), List.of(3L, "c")), query("SELECT ID, NAME FROM T WHERE ID IN (2, 3) ORDER BY ID"));
    }

    @Test
    void procedureCallSendsCallWithOneMarkerPerArgument() throws Exception {
        StatementExecutor e = executor(props, InformationSchemaQueryBuilder.named("ADD_INTS").build());
        ResultSet2 rs = e.executeWithBindings(binds(new BindValue("a", Types.INTEGER, 2), new BindValue("b", Types.INTEGER, 3),
                new BindValue("ret", Types.INTEGER, null, 3)), 0);
        assertEquals("CALL ADD_INTS (?, ?)", e.sql);
        assertEquals(List.of(List.of(5L)), SnowflakeQueryJobsTest.rows(rs));
    }

    @Test
    void strictModeSendsUntypedBindsAndNeedsEveryValue() throws Exception {
        RequestConfig strict = with("StrictMode", "true");
        ResultSet2 rs = executor(strict, selectById()).executeWithBindings(binds(new BindValue("ID", Types.INTEGER, 1)), 0);
        assertEquals(List.of(List.of(1L, "a")), SnowflakeQueryJobsTest.rows(rs));
        // In strict mode, "@a" sets A regardless of case. B has no value, which gives error 393219
        // with the message naming B.
        DriverException e = assertThrows(DriverException.class, () -> executor(strict, "SELECT NAME FROM T WHERE ID = @A OR ID = @B")
                .executeWithBindings(binds(new BindValue("@a", Types.INTEGER, 1)), 0));
        assertEquals(393219, e.getErrorCode());
        assertEquals("Bind variable 'B' not set.", e.getMessage());
        rs = executor(strict, "(SELECT NAME FROM T WHERE ID = @ID)").executeWithBindings(binds(new BindValue("ID", Types.INTEGER, 1)), 0);
        assertEquals(List.of(List.of("a")), SnowflakeQueryJobsTest.rows(rs));   // a statement of no known type sends its values too
    }

    @Test
    void sqlTextHasItsNamedMarkersFoundOutsideQuotesAndComments() throws Exception {
        // Markers inside the quoted literal and inside both kinds of comment stay as written. Only
        // @id becomes ?, and it is bound by "ID".
        StatementExecutor e = executor(props, "SELECT NAME, '@x ?' AS Q FROM T WHERE ID = @id /* @y */ -- ?");
        ResultSet2 rs = e.executeWithBindings(binds(new BindValue("ID", Types.INTEGER, 1)), 0);
        assertEquals("SELECT NAME, '@x ?' AS Q FROM T WHERE ID = ? /* @y */ -- ?", e.sql);
        assertEquals(List.of(List.of("a", "@x ?")), SnowflakeQueryJobsTest.rows(rs));
        e.closeResult();
    }

    @Test
    void nativeSelectWithLimitIsRewrittenAndRepeatedMarkersGetValues() throws Exception {
        RequestConfig p = with("StrictMode", "true", "QueryPassthrough", "true");
        SelectStatement q = selectById();
        q.setLimit(num(1));
        StatementExecutor e = executor(p, q);
        assertEquals("ID", e.describe().columns[0].getName());
        // A native LIMIT query is wrapped in a subquery under a fixed alias.
        assertEquals("SELECT * FROM (SELECT ID, NAME FROM T WHERE ID = ?) AS NESTED_QUERY_mq1234567890 LIMIT 1", e.sql);

        // @ID is used twice, and one value given under another name fills both uses. Row 1 passes
        // because ID = 1 and NAME 'a' <> 1.
        q.setWhere(and(cmp(col(null, "ID"), Operator.EQUAL, param("@ID")), cmp(col(null, "NAME"), Operator.NOT_EQUAL, param("@ID"))));
        ResultSet2 rs = executor(p, q).executeWithBindings(binds(new BindValue("key", Types.INTEGER, 1)), 0);
        assertEquals(List.of(List.of(1L, "a")), SnowflakeQueryJobsTest.rows(rs));
    }

    @Test
    void writesCheckTheirTargetAndMergesNeedAKey() throws Exception {
        StatementContext temp = new StatementContext();
        temp.setTable(table("T#TEMP", null));
        // A table name ending in #TEMP is refused before anything is sent.
        DriverException e = assertThrows(DriverException.class, () -> executor(props, temp).executeWithBindings(binds(), 0));
        assertEquals("Temporary table functionality is disabled with Arrow support.", e.getMessage());

        ColumnList cols = new ColumnList();
        cols.add(new ColumnMetadata("NAME", Types.VARCHAR, 20));
        RequestConfig p = with("mergeinsert", "true");
        p.putTable("NOKEY", cols);
        StatementContext insert = new StatementContext();
        insert.setTable(table("NOKEY", null));
        insert.setColumns(list(new ColumnReference(null, "NAME", str("x"))));
        e = assertThrows(DriverException.class, () -> executor(p, insert).executeWithBindings(binds(), 0));
        assertEquals("The primary was required for Merge statement.", e.getMessage());

        assertEquals("Unknown statement.", assertThrows(ErrorCodeException.class,
                () -> executor(props, new UseStatement()).executeWithBindings(binds(), 0)).getMessage());
    }

    @Test
    void mergeWithoutColumnListTakesTheTableColumnsInOrder() throws Exception {
        StatementContext insert = new StatementContext();
        insert.setTable(table("T", null));
        // With no column list, the values follow the table's column order, ID then NAME. One bind
        // is described for each column, so 2.
        insert.setValueLists(list((Object) new Expression[] {param("@ID"), str("d")}));
        RequestConfig p = with("mergeinsert", "true");
        DescribeResult d = executor(p, insert).describe();
        assertEquals(2, d.binds.length);
        StatementExecutor e = executor(p, insert);
        e.executeWithBindings(binds(new BindValue("ID", Types.INTEGER, 4)), 0).close();
        // The key value is bound in USING, but the INSERT and UPDATE parts carry the values as
        // literals, so 4 appears as '4'.
        assertEquals("MERGE INTO T AS Target USING (SELECT ? AS ID) AS Source ON Target.ID = Source.ID WHEN NOT MATCHED THEN "
                + "INSERT (ID, NAME) VALUES ('4', 'd') WHEN MATCHED THEN UPDATE SET NAME = 'd'", e.sql);
        assertEquals(List.of(List.of("d")), query("SELECT NAME FROM T WHERE ID = 4"));
    }
}
