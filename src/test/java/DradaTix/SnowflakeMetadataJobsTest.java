package DradaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs S11 and S12: Snowflake metadata, execution and transactions through MetadataProvider, against the Snowflake stand-in. */
class SnowflakeMetadataJobsTest extends SnowflakeStandInTest {
    /**
     * Shared by every test in the class. A test that changes its settings, such as auto-commit,
     * puts them back before it ends.
     */
    static MetadataProvider mp;
    static RequestConfig props;

    @BeforeAll
    static void start() throws Exception {
        props = props("MDDB");
        props.set("authscheme", "PASSWORD");
        mp = new MetadataProvider(props, null);
        mp.initSession();
        // Created once for all tests. Other tests assert exact lists of these names, so adding a
        // table, view or procedure here changes what they expect.
        for (String sql : new String[] {"CREATE TABLE P(ID INT PRIMARY KEY, NAME VARCHAR(20) NOT NULL)",
                "CREATE TABLE C(ID INT PRIMARY KEY, PID INT, CONSTRAINT FK_P FOREIGN KEY (PID) REFERENCES P(ID) ON DELETE CASCADE)",
                "CREATE VIEW V AS SELECT NAME FROM P",
                "CREATE PROCEDURE ADDP(A NUMBER, B VARCHAR) RETURNS TABLE (X NUMBER, Y VARCHAR) LANGUAGE SQL AS $$ select 1 $$",
                "CREATE SECURE PROCEDURE HIDE(A NUMBER) RETURNS VARCHAR LANGUAGE SQL AS $$ select 1 $$",
                "CREATE FUNCTION TWICE(N NUMBER) RETURNS NUMBER AS 'N * 2'",
                "CREATE FUNCTION UPTO(N NUMBER) RETURNS TABLE (V NUMBER, W VARCHAR) AS 'select 1'"})
            run(sql);
    }

    /**
     * Runs on mp's own session, so it sees rows that mp has not yet committed.
     */
    static List<List<Object>> run(String sql) throws Exception {
        return SnowflakeQueryJobsTest.rows(QueryExecutor.executeSimpleQuery(sql, props, mp.getNativeSession()));
    }

    /**
     * Kind 3 marks a result column and kind 1 an input parameter, as the assertions below show.
     */
    static List<String> names(FunctionColumn[] cols) {
        List<String> out = new ArrayList<>();
        for (FunctionColumn c : cols)
            out.add(c.name + ":" + c.kind);
        return out;
    }

    @Test
    void catalogsSchemasTablesAndColumns() throws Exception {
        assertTrue(Arrays.stream(mp.getCatalogs()).anyMatch(c -> c.name.equals("MDDB")));
        assertTrue(Arrays.stream(mp.getSchemas(null)).anyMatch(s -> s.catalog.equals("MDDB") && s.name.equals("S1")));
        List<String> tables = new ArrayList<>();
        for (TableInfo t : mp.getTables(null, null, null, null))
            tables.add(t.name + ":" + t.type);
        // Tables come back sorted by name, with views included under the type VIEW.
        assertEquals(List.of("C:TABLE", "P:TABLE", "V:VIEW"), tables);
        ColumnMetadata[] cols = mp.getColumns(null, null, "P", null);
        assertEquals(List.of("ID", "NAME"), List.of(cols[0].getName(), cols[1].getName()));
        assertEquals(Types.VARCHAR, cols[1].getType());
        assertFalse(cols[1].isNullable());
        // Only a primary key column carries PrimaryKeyName.
        assertNotNull(cols[0].getProperty("PrimaryKeyName"));
        assertNull(cols[1].getProperty("PrimaryKeyName"));
    }

    @Test
    void primaryAndForeignKeys() throws Exception {
        PrimaryKey[] pk = mp.getPrimaryKeys(null, null, "C");
        assertEquals(1, pk.length);
        assertEquals("ID", pk[0].column);
        ForeignKey[] fk = mp.getCrossReferences(null, null, "C", 1);
        assertEquals(1, fk.length);
        assertEquals(List.of("P", "ID", "C", "PID"), List.of(fk[0].pkTable, fk[0].pkColumn, fk[0].fkTable, fk[0].fkColumn));
        assertEquals("CASCADE", fk[0].deleteRule);
        // With no ON UPDATE clause, the update rule reads NO ACTION.
        assertEquals("NO ACTION", fk[0].updateRule);
        // properties is a flat list of names and values, each value directly after its name.
        assertEquals("FK_P", fk[0].properties.get(fk[0].properties.indexOf("ForeignKeyName") + 1));
    }

    @Test
    void proceduresAndFunctionsWithTheirColumns() throws Exception {
        List<String> procs = new ArrayList<>();
        for (FunctionInfo f : mp.getProcedures(null, null, null))
            procs.add(f.name);
        assertEquals(List.of("ADDP", "HIDE"), procs);
        // Result columns are listed before parameters.
        assertEquals(List.of("X:3", "Y:3", "A:1", "B:1"), names(mp.getProcedureColumns(null, null, "ADDP")));
        assertEquals(List.of(), names(mp.getProcedureColumns(null, null, "HIDE")));   // a secure procedure shows no signature
        assertEquals(List.of("X:3", "Y:3", "A:1", "B:1"), names(mp.getProcedureColumns(null, null, null)));   // nor hides the others'
        assertEquals("TWICE", mp.getFunctions(null, null, "TWICE")[0].name);
        // A scalar function's result is one column named RETURN.
        assertEquals(List.of("RETURN:3", "N:1"), names(mp.getFunctionColumns(null, null, "TWICE")));
    }

    @Test
    void executesBatchesAndTransactions() throws Exception {
        mp.setAutoCommit(false);
        assertFalse(mp.getAutoCommit());
        mp.execute(null, SessionContext.parse("INSERT INTO P VALUES (1, 'a')"));
        for (int i = 2; i <= 3; i++) {
            BindValueList b = new BindValueList();
            b.add(new BindValue("1", Types.INTEGER, i));
            b.add(new BindValue("2", Types.VARCHAR, "n" + i));
            mp.executeWithParams(null, SessionContext.parse("INSERT INTO P VALUES (?, ?)"), b);
        }
        BindValueList n = new BindValueList();   // a NULL stays NULL, and the UPDATE runs after the INSERTs queued before it
        n.add(new BindValue("1", Types.INTEGER, 5));
        n.add(new BindValue("2", Types.DECIMAL, null));
        mp.executeWithParams(null, SessionContext.parse("INSERT INTO C VALUES (?, ?)"), n);
        mp.execute(null, SessionContext.parse("UPDATE P SET NAME = 'N3' WHERE ID = 3"));
        // Five counts: one literal INSERT, two bound INSERTs into P, one bound INSERT into C, and
        // the UPDATE.
        assertArrayEquals(new int[] {1, 1, 1, 1, 1}, mp.getUpdateCounts());
        assertEquals(List.of(List.of("N3", 5L)), run("SELECT NAME, C.ID FROM P, C WHERE P.ID = 3 AND C.PID IS NULL"));
        mp.rollbackTransaction();
        // The rollback drops all three P rows, so none at or below ID 3 remain.
        assertEquals(List.of(List.of(0L)), run("SELECT COUNT(*) FROM P WHERE ID <= 3"));

        mp.clearCache();
        mp.beginTransaction();
        mp.execute(null, SessionContext.parse("INSERT INTO P VALUES (4, 'd')"));
        mp.commitTransaction();
        // Restored because mp is shared with the other tests.
        mp.setAutoCommit(true);
        StatementHandle h = mp.newStatementExecutor(new ParsedStatement(SessionContext.parse("SELECT NAME FROM P WHERE ID = 4")));
        assertEquals(List.of(List.of("d")), SnowflakeQueryJobsTest.rows(mp.fetchBatch(h, null, 0)));
        mp.testConnection();
    }

    @Test
    void batchesBindAsTheBindingTypeSays() throws Exception {
        RequestConfig text = props("MDDB");
        text.set("authscheme", "PASSWORD");
        text.set("BindingType", "TEXT");   // a date goes as TEXT in the session's format, as a single statement sends it
        MetadataProvider m = new MetadataProvider(text, null);
        m.initSession();
        // Created through mp's session in the same database, so m sees the table too.
        run("CREATE TABLE D(D DATE)");
        BindValueList b = new BindValueList();
        b.add(new BindValue("1", Types.DATE, java.sql.Date.valueOf("2026-12-11")));
        m.executeWithParams(null, SessionContext.parse("INSERT INTO D VALUES (?)"), b);
        assertArrayEquals(new int[] {1}, m.getUpdateCounts());
        assertEquals(List.of(List.of(java.sql.Date.valueOf("2026-12-11"))), run("SELECT D FROM D"));
    }

    @Test
    void tableFunctionsGiveTheirResultColumns() throws Exception {
        // A table function's result columns are prefixed with RETURN_ and come before its
        // parameters.
        assertEquals(List.of("RETURN_V:3", "RETURN_W:3", "N:1"), names(mp.getFunctionColumns(null, null, "UPTO")));
    }

    @Test
    void batchErrorsAreKeptAndSessionErrorsThrown() throws Exception {
        BindValueList bad = new BindValueList();
        bad.add(new BindValue("1", Types.VARCHAR, "x"));
        mp.clearCache();
        mp.executeWithParams(null, SessionContext.parse("INSERT INTO NO_SUCH_TABLE VALUES (?)"), bad);
        // A failed statement in a batch is recorded as -3 (Statement.EXECUTE_FAILED) with its
        // error kept, and is not thrown.
        assertArrayEquals(new int[] {-3}, mp.getUpdateCounts());
        assertEquals(1, mp.getErrorCount());
        assertTrue(mp.getErrorAt(0).getMessage().contains("NO_SUCH_TABLE"));

        // A separate provider, so breaking its tokens leaves mp usable for the other tests.
        MetadataProvider lost = new MetadataProvider(props, null);
        lost.initSession();
        lost.getNativeSession().setSessionToken("gone");   // the session and its master token are gone: renewing can't help
        lost.getNativeSession().setMasterToken("gone");
        assertThrows(FunctionException.class, () -> lost.execute(null, SessionContext.parse("INSERT INTO P VALUES (9, 'z')")));
    }

    @Test
    void aSessionErrorIsRetriedOnceAfterRenewing() throws Exception {
        MetadataProvider m = new MetadataProvider(props, null);
        m.initSession();
        standIn.setSessionValiditySeconds(-60);   // each renewed session has expired already: renewing succeeds, the statement fails again
        try {
            m.getNativeSession().renew();
            BindValueList b = new BindValueList();
            b.add(new BindValue("1", Types.INTEGER, 8));
            b.add(new BindValue("2", Types.VARCHAR, "y"));
            // The preemptive timeout ends the test if the retry after renewing were to repeat
            // without end.
            assertTimeoutPreemptively(java.time.Duration.ofSeconds(30), () -> {
                assertThrows(FunctionException.class, () -> m.execute(null, SessionContext.parse("INSERT INTO P VALUES (9, 'z')")));
                // The bound INSERT does not throw here. Its session failure surfaces at
                // getUpdateCounts.
                m.executeWithParams(null, SessionContext.parse("INSERT INTO P VALUES (?, ?)"), b);
                assertThrows(FunctionException.class, m::getUpdateCounts);
            });
        } finally {
            standIn.setSessionValiditySeconds(3600);
        }
    }

    @Test
    void sysQueryMetricsCountsTheRowsRead() throws Exception {
        // The counter is cumulative on the shared props, so the check is relative: three VALUES
        // rows make before + 3.
        long before = props.getQueryMetrics().getRowsRead();
        run("SELECT * FROM (VALUES (1), (2), (3))");
        QueryMetricsTable t = new QueryMetricsTable();
        t.initialize();
        List<HttpClient2> rows = t.getRows(new ConnectionContext(null, null, props), null, null);
        assertEquals(String.valueOf(before + 3), rows.get(0).get("RowsRead"));
    }

    /** Job D12 (SessionMetadata): engine metadata over a Snowflake session. */
    @Test
    void sessionMetadataOverASnowflakeSession(@org.junit.jupiter.api.io.TempDir java.io.File dir) throws Exception {
        // Cloned so the engine mode and location stay out of the props the other tests use.
        RequestConfig p = (RequestConfig) props.clone();
        p.set("QueryEngineMode", "CaseSensitive");
        p.set("Location", dir.getPath());
        // Each line of the ORDERS file is name,type. Index (1, 1) reads VARCHAR, so rows and
        // columns count from 0.
        java.nio.file.Files.writeString(new java.io.File(dir, "ORDERS").toPath(), "ID,NUMBER\nNAME,VARCHAR");
        SessionMetadata sm = new SessionMetadata(new SnowflakeSession(p));
        assertTrue(sm.isCaseSensitive());
        // DefaultColumnSize is never set on p, so 2000 is the value it starts with.
        assertEquals(2000, sm.getProperty("DefaultColumnSize"));
        assertEquals("CaseSensitive", sm.getProperty("QueryEngineMode"));   // the provider has the session's settings, and its session
        assertTrue(Arrays.stream(sm.getCatalogs()).anyMatch(c -> c.name.equals("MDDB")));
        assertEquals("VARCHAR", sm.getLeftColumns().getIndexed("ORDERS", 1, 1, null));
        assertEquals(List.of(List.of("MDDB")), SnowflakeQueryJobsTest.rows(QueryExecutor.executeSimpleQuery("SELECT CURRENT_CATALOG()", p,
                sm.getNativeSession())));
        sm.close();   // no delegate: nothing to hand the close on to
    }
}
