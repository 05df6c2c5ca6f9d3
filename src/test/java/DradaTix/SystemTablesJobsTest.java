package DradaTix;

import static DradaTix.SqlTrees.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Job D8: the system tables return their rows, filtered by their WHERE clause. */
class SystemTablesJobsTest {
    /**
     * Only the WHERE clause reaches getRows here: the select list is empty and there is no FROM. A
     * null condition means no filter, and the tests then expect every row.
     */
    static SelectStatement where(Condition c) {
        SelectStatement s = select(list());
        s.setWhere(c);
        return s;
    }

    /**
     * Values come out in row order, so assertions on these lists also fix the order of the rows.
     */
    static List<String> column(List<HttpClient2> rows, String name) {
        List<String> values = new ArrayList<>();
        for (HttpClient2 r : rows)
            values.add(r.get(name));
        return values;
    }

    @Test
    void sysSchemasListsTheSchemasOfTheCatalogAsked() throws Exception {
        // The H2 database name becomes the catalog name, SYSTABLES, which the filter below asks
        // for.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:systables")) {
            c.createStatement().execute("CREATE SCHEMA SALES");
            ConnectionContext ctx = new ConnectionContext(new SchemaMetadata(c), null, null);
            SysSchemasTable t = new SysSchemasTable();
            t.initialize();
            List<HttpClient2> rows = t.getRows(ctx, where(cmp(col(null, "CatalogName"), Operator.EQUAL, str("SYSTABLES"))), null);
            // The check uses containsAll because the catalog holds schemas besides PUBLIC and
            // SALES.
            assertTrue(column(rows, "SchemaName").containsAll(List.of("PUBLIC", "SALES")));
            assertEquals(List.of("SYSTABLES"), column(rows, "CatalogName").stream().distinct().toList());
            // An unknown catalog gives an empty list, not an error.
            assertEquals(List.of(), t.getRows(ctx, where(cmp(col(null, "CatalogName"), Operator.EQUAL, str("OTHER"))), null));
        }
    }

    @Test
    void sysKeyColumnsListsPrimaryAndForeignKeys() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:syskeys")) {
            c.createStatement().execute("CREATE TABLE P(ID INT PRIMARY KEY, NAME VARCHAR(9))");
            c.createStatement().execute("CREATE TABLE C(ID INT PRIMARY KEY, PID INT, CONSTRAINT FK_P FOREIGN KEY (PID) REFERENCES P(ID))");
            ConnectionContext ctx = new ConnectionContext(new SchemaMetadata(c), null, null);
            SysKeyColumns t = new SysKeyColumns();
            t.initialize();
            List<HttpClient2> rows = t.getRows(ctx, where(cmp(col(null, "TableName"), Operator.EQUAL, str("C"))), null);
            // Rows of C follow its column order. ID is its key; PID holds the foreign key. IsKey
            // is the string "true" or "false".
            assertEquals(List.of("ID", "PID"), column(rows, "ColumnName"));
            assertEquals(List.of("true", "false"), column(rows, "IsKey"));
            // The foreign key column also carries the constraint name and the referenced table and
            // column.
            assertEquals("FK_P", rows.get(1).get("ForeignKeyName"));
            assertEquals(List.of("P", "ID"), List.of(rows.get(1).get("ReferencedTableName"), rows.get(1).get("ReferencedColumnName")));
            // Both conditions joined by AND must hold, which leaves only P's primary key column.
            SelectStatement keysOfP = where(and(cmp(col(null, "TableName"), Operator.EQUAL, str("P")), cmp(col(null, "IsKey"), Operator.EQUAL, str("true"))));
            assertEquals(List.of("ID"), column(t.getRows(ctx, keysOfP, null), "ColumnName"));
            // The TableName C condition keeps C's ID apart from P's column of the same name.
            SelectStatement idOfC = where(and(cmp(col(null, "TableName"), Operator.EQUAL, str("C")), cmp(col(null, "ColumnName"), Operator.EQUAL, str("ID"))));
            assertEquals(List.of("ID"), column(t.getRows(ctx, idOfC, null), "ColumnName"));
        }
    }

    @Test
    void sysOptionsListsTheSettingsAndAppliesItsFilter() throws Exception {
        SysOptionsTable t = new SysOptionsTable();
        t.initialize();
        ConnectionContext ctx = new ConnectionContext(null, new SessionState(), null);
        List<HttpClient2> all = t.getRows(ctx, where(null), null);
        assertTrue(column(all, "Name").contains("HttpInBufferSize"));
        // The name match ignores case: lower-case httpinbuffersize finds HttpInBufferSize. The
        // value comes back as the string 65536.
        List<HttpClient2> one = t.getRows(ctx, where(cmp(col(null, "Name"), Operator.EQUAL, str("httpinbuffersize"))), null);
        assertEquals(List.of("65536"), column(one, "Value"));
        // LIKE with no match gives an empty list; NOT_EQUAL against an absent name keeps every
        // row.
        assertEquals(List.of(), t.getRows(ctx, where(cmp(col(null, "Name"), Operator.LIKE, str("Nothing%"))), null));
        assertTrue(column(t.getRows(ctx, where(cmp(col(null, "Name"), Operator.NOT_EQUAL, str("Nothing"))), null), "Name").contains("HttpInBufferSize"));
    }

    @Test
    void sysInstructionsGivesTheShippedText() throws Exception {
        SysInstructionsTable t = new SysInstructionsTable();
        t.initialize();
        // No metadata, session or properties are needed: there is one row of fixed text.
        List<HttpClient2> rows = t.getRows(new ConnectionContext(null, null, null), where(null), null);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).get("Instruction").contains("sys_options"));
    }

    @Test
    void sysSyncStatusReadsTheSyncStoreOnPostgres() throws Exception {
        // This test needs a PostgreSQL server on local port 5432 with a database named test;
        // getConnection throws without it.
        String url = "jdbc:postgresql://127.0.0.1:5432/test?user=postgres";
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
            // The table is dropped first so each run starts with exactly these three rows.
            st.execute("DROP TABLE IF EXISTS SyncStatus");
            st.execute(SyncStatusCursor.TABLE);
            // r2 and r3 share the text SELECT b FROM t, so only r1 has the query the filter below
            // targets.
            st.execute("INSERT INTO SyncStatus VALUES ('r1', 'src', 'dst', 'SELECT a FROM t', '2024-01-02 03:04:05', NULL, 'SUCCESS', '', 7, NULL), "
                    + "('r2', 'src', 'dst', 'SELECT b FROM t', NULL, NULL, 'FAILED', '', 0, NULL), ('r3', 'src', 'dst', 'SELECT b FROM t', NULL, NULL, 'SUCCESS', '', 1, NULL)");
        }
        RequestConfig props = new RequestConfig();
        props.set("SyncStore", url);
        SyncStatusTable t = new SyncStatusTable();
        t.initialize();
        ConnectionContext ctx = new ConnectionContext(null, null, props);
        assertEquals(3, t.getRows(ctx, where(null), null).size());
        // The filter differs from the stored 'SELECT a FROM t' in case and spacing yet still finds
        // r1, so the Query comparison ignores both.
        List<HttpClient2> rows = t.getRows(ctx, SessionContext.parse("SELECT * FROM sys_syncstatus WHERE Query = 'select a  from T'").getQuery(), null);
        assertEquals(1, rows.size());
        assertEquals("r1", rows.get(0).get("ReplicateId"));
        // Numbers come back as strings, and a NULL column comes back as null.
        assertEquals("7", rows.get(0).get("AffectedRows"));
        assertEquals("SUCCESS", rows.get(0).get("Status"));
        assertNull(rows.get(0).get("LastRunTime"));
        // The check uses startsWith because fraction or offset text may follow the seconds.
        assertTrue(rows.get(0).get("LastModTime").startsWith("2024-01-02T03:04:05"));
    }
}
