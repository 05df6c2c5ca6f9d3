package DradaTix;

import static DradaTix.SqlTrees.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.Test;

/** Job D12: the engine context gives the session's constants, finds functions and opens cursors through the source. */
class EngineContextJobsTest {
    static class FakeSession extends DriverSession {
        final Properties props = new Properties();
        FunctionNode seen;

        String getProperty(String name) { return props.getProperty(name); }
        boolean getBooleanProperty(String name, boolean def) { return StringUtils.toBoolean(props.getProperty(name), def); }
        String getStorePath() { return null; }
        String getStagePath() { return null; }
        DatabaseMetadata getSchema() { return null; }
        Properties getEnvironment() { return props; }
        SourceParser getSourceParser(ParserOptions options) {
            return new RemoteSourceParser() {
                public ResultSet2 createCursor(FunctionNode node, boolean describeOnly) {
                    seen = node;
                    return null;
                }
            };
        }
    }

    static ColumnMetadata function(String name, List<String> properties) {
        return new ColumnMetadata(0, null, null, null, null, name, name, Types.VARCHAR, 0, 0, 0, 0, false, false, false, true, true, false, false,
                null, null, properties);
    }

    @Test
    void sessionContextGivesConstantsFunctionsAndCursors() throws Exception {
        FakeSession s = new FakeSession();
        s.props.setProperty("Timezone", "UTC");
        ColumnMetadata fn = function("MYFN", null), agg = function("x", List.of("FunctionName", "MYAGG"));
        SessionContext2 c = new SessionContext2(s, new ParserOptions(), new ColumnMetadata[] {fn, agg});

        assertEquals(java.sql.Date.valueOf(LocalDate.now(ZoneOffset.UTC)), c.getConstants().get("CURRENT_DATE"));
        assertTrue(c.getConstants().keySet().containsAll(List.of("CURRENT_TIMESTAMP", "CURDATE", "CURRENT_TIME", "SYSDATETIME",
                "SYSUTCDATETIME", "GETDATE", "GETUTCDATE")));
        assertSame(fn, c.findFunction(fn("myfn")));
        assertSame(agg, c.findFunction(fn("MYAGG")));
        assertNull(c.findFunction(fn("x")));

        FunctionNode call = fn("T", str("a"));
        c.createCursor(call);
        assertSame(call, s.seen);
        c.setOption(ConfigKey.SourceResolvesFunctions, "EVAL");
        c.createCursor(call);
        assertEquals("EVAL('T', 'a')", sql(s.seen));
        assertFalse(c.getEngine().isCaseSensitive());
    }

    /** Job Q8: LOADMEMORY lists the session catalog's tables into memory; offline, no rows. */
    @Test
    void memoryLoadQueryReadsTheSessionCatalog() throws Exception {
        try (java.sql.Connection h2 = java.sql.DriverManager.getConnection("jdbc:h2:mem:mlq")) {
            h2.createStatement().execute("CREATE TABLE ORDERS(ID INT)");
            FakeSession s = new FakeSession() {
                String getCatalog() { return "MLQ"; }
            };
            MemoryLoadQuery q = new MemoryLoadQuery();
            q.bind(new QueryConnection(h2), new QueryStatement(s), null, true);
            q.initialize();
            ResultSet2 rs = q.execute();
            List<String> tables = new java.util.ArrayList<>();
            while (rs.next())
                if ("PUBLIC".equals(rs.getValue(2, Types.VARCHAR)))
                    tables.add(rs.getValue(1, Types.VARCHAR) + "." + rs.getValue(3, Types.VARCHAR));
            assertEquals(List.of("MLQ.ORDERS"), tables);

            q.bind(new QueryConnection(null), new QueryStatement(s), null, true);
            assertFalse(q.execute().next());
        }
        try (java.sql.Connection maria = java.sql.DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "")) {
            maria.createStatement().execute("CREATE TABLE IF NOT EXISTS i20_mlq (id INT)");
            MemoryLoadQuery q = new MemoryLoadQuery();
            q.bind(new QueryConnection(maria), new QueryStatement(new FakeSession()), null, true);
            ResultSet2 rs = q.execute();
            java.util.Set<Object> catalogs = new java.util.HashSet<>();
            while (rs.next())
                catalogs.add(rs.getValue(1, Types.VARCHAR));
            maria.createStatement().execute("DROP TABLE i20_mlq");
            assertEquals(java.util.Set.of("test"), catalogs);
        }
    }
}
