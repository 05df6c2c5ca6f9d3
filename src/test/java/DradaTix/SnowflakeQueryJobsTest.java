package DradaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;

/** Jobs S1, S7, S8: password login, running SQL and reading rows, async queries, against the Snowflake stand-in. */
class SnowflakeQueryJobsTest extends SnowflakeStandInTest {
    /**
     * Columns are indexed from 0, and the metadata array's length is the column count.
     */
    static List<Object> row(ResultSet2 rs) throws Exception {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < rs.getMetaData().length; i++)
            values.add(rs.getObject(i));
        return values;
    }

    /**
     * Reads every remaining row and closes the set, so the caller cannot use it afterwards.
     */
    static List<List<Object>> rows(ResultSet2 rs) throws Exception {
        List<List<Object>> rows = new ArrayList<>();
        while (rs.next())
            rows.add(row(rs));
        rs.close();
        return rows;
    }

    @Test
    void passwordLoginUsesTheContextAndRenewsTheSession() throws Exception {
        RequestConfig p = props("LOGINDB");
        SessionState s = new PasswordAuthenticator(p).openSession();
        ResultSet2 rs = QueryExecutor.executeSimpleQuery("SELECT CURRENT_SCHEMA(), CURRENT_CATALOG()", p, s);
        assertTrue(rs.next());
        assertEquals(Arrays.asList("S1", "LOGINDB"), row(rs));

        String first = s.getToken();
        s.setValidityInSeconds(0);    // the token has run out: the next request renews it first
        assertEquals(Arrays.asList(Arrays.asList(7L)), rows(QueryExecutor.executeSimpleQuery("SELECT 7", p, s)));
        assertNotEquals(first, s.getToken());
    }

    /**
     * Row 1 fills every column, rows 2 and 4 only ID, row 3 ID and a negative amount, row 5 ID,
     * NAME and FLAG.
     */
    static final String[] INSERTS = {
            "CREATE TABLE T(ID INT, NAME VARCHAR(20), AMOUNT DECIMAL(10,2), D DATE, TM TIME, NTZ TIMESTAMP_NTZ, "
                    + "LTZ TIMESTAMP_LTZ, TZ TIMESTAMP_TZ, FLAG BOOLEAN)",
            "INSERT INTO T VALUES (1, 'a\"b', 12.50, DATE '2024-02-29', TIME '13:45:30', TIMESTAMP '2024-02-29 13:45:30.123456789', "
                    + "TIMESTAMP WITH TIME ZONE '2024-02-29 13:45:30.5+02:00', TIMESTAMP WITH TIME ZONE '2024-02-29 13:45:30.5+02:00', TRUE)",
            "INSERT INTO T (ID) VALUES (2)", "INSERT INTO T (ID, AMOUNT) VALUES (3, -0.07)", "INSERT INTO T (ID) VALUES (4)",
            "INSERT INTO T (ID, NAME, FLAG) VALUES (5, 'e', FALSE)"};

    /**
     * LTZ and TZ were written at +02:00, so their instant is 11:45:30.5 UTC. NTZ is read as if it
     * were UTC.
     */
    static final List<Object> FIRST = Arrays.asList(1L, "a\"b", new BigDecimal("12.50"), Date.valueOf("2024-02-29"), Time.valueOf("13:45:30"),
            Timestamp.from(Instant.parse("2024-02-29T13:45:30.123456789Z")), Timestamp.from(Instant.parse("2024-02-29T11:45:30.5Z")),
            Timestamp.from(Instant.parse("2024-02-29T11:45:30.5Z")), true);

    @Test
    void queryReadsTypedRowsInlineInChunksAsArrowAndPerStatement() throws Exception {
        RequestConfig p = props("ROWSDB");
        SessionState s = new PasswordAuthenticator(p).openSession();
        for (String sql : INSERTS)
            QueryExecutor.executeSimpleQuery(sql, p, s).close();
        List<Object> nulls = Arrays.asList(2L, null, null, null, null, null, null, null, null);
        TimeZone zone = TimeZone.getDefault();
        // Five rows at two per chunk make three chunks, the last holding one row, so reading
        // crosses chunk boundaries.
        standIn.setRowsPerChunk(2);
        try {
            for (String format : new String[] {"JSON", "ARROW"}) {
                QueryExecutor.executeSimpleQuery("ALTER SESSION SET JDBC_QUERY_RESULT_FORMAT = '" + format + "'", p, s).close();
                ResultSet2 rs = QueryExecutor.executeSimpleQuery("SELECT * FROM T ORDER BY ID", p, s);
                assertEquals(format.equals("JSON") ? ChunkResultSet.class : ChunkedResultSet.class, rs.getClass());
                assertEquals(9, rs.getColumnCount(), format);
                // The total row count is checked only for JSON.
                if (format.equals("JSON"))
                    assertEquals(5, rs.getRowCount());
                List<List<Object>> rows = rows(rs);
                assertEquals(5, rows.size(), format);
                assertEquals(FIRST, rows.get(0), format);
                assertEquals(nulls, rows.get(1), format);
                assertEquals(new BigDecimal("-0.07"), rows.get(2).get(2), format);
                assertEquals(Arrays.asList(5L, "e", null, null, null, null, null, null, false), rows.get(4), format);
                assertEquals(Arrays.asList(Arrays.asList("null", null)),   // the text 'null' is text, only a JSON null is NULL
                        rows(QueryExecutor.executeSimpleQuery("SELECT 'null', NAME FROM T WHERE ID = 2", p, s)), format);
                TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));   // as text: NTZ as stored, LTZ in the session's zone, TZ in its own, whatever the JVM's zone
                long held = ChunkStream.ALLOCATOR.getAllocatedMemory();
                rs = QueryExecutor.executeSimpleQuery("SELECT NTZ, LTZ, TZ FROM T WHERE ID = 1", p, s);
                assertTrue(rs.next());
                // LTZ's 11:45:30.5 UTC shows as 03:45:30.500 -0800, eight hours behind, not New
                // York's -0500. So the JVM's zone plays no part.
                assertEquals(Arrays.asList("2024-02-29 13:45:30.123 Z", "2024-02-29 03:45:30.500 -0800", "2024-02-29 13:45:30.500 +0200"),
                        Arrays.asList(rs.getValue(0, Types.VARCHAR), rs.getValue(1, Types.VARCHAR), rs.getValue(2, Types.VARCHAR)), format);
                rs.close();   // closed before its last row: its rows are released all the same
                assertEquals(held, ChunkStream.ALLOCATOR.getAllocatedMemory(), format);
                // Reset inside the loop so the next format's rows are read under the JVM's own
                // zone. The finally block covers a failed assertion.
                TimeZone.setDefault(zone);
            }
        } finally {
            standIn.setRowsPerChunk(1000);
            TimeZone.setDefault(zone);
        }

        // The name is followed by its value, the number of statements in the text sent.
        ArrayList params = new ArrayList(Arrays.asList("MULTI_STATEMENT_COUNT", "2"));
        ResultSet2 rs = QueryExecutor.executeWithParams("SELECT COUNT(*) FROM T; SELECT NAME FROM T WHERE ID = 5", p, s, null, params, null);
        assertTrue(rs.next());
        assertEquals(Arrays.asList(5L), row(rs));
        assertFalse(rs.next());
        // The second statement's rows are reached only through nextResult, after the first result
        // is used up.
        assertTrue(rs.nextResult());
        assertTrue(rs.next());
        assertEquals("e", rs.getValue(0, Types.VARCHAR));
        assertFalse(rs.next());
        assertFalse(rs.nextResult());
    }

    @Test
    void asyncQueryPollsToItsResultAndExpiryAbortsIt() throws Exception {
        RequestConfig p = props("ASYNCDB");
        SessionState s = new PasswordAuthenticator(p).openSession();
        ResultSet2 rs = QueryExecutor.executeQuery("SELECT SYSTEM$WAIT(200, 'MILLISECONDS')", p, s, null, null, null, false, null, true);
        assertEquals(Arrays.asList(Arrays.asList("waited 200 milliseconds")), rows(rs));
        long submitted = System.currentTimeMillis();   // submitted, not waited for: the result is then fetched by the query's id
        String wait = "SELECT SYSTEM$WAIT(2)", id = QueryExecutor.submitAsyncQuery(wait, p, s);
        // A bound of 1.5 s against a 2 s wait shows the submit returns before the query finishes.
        assertTrue(System.currentTimeMillis() - submitted < 1500);
        for (String[] kv : new String[][] {{"AttemptRecoveryAsyncQuery", "true"}, {"_currentAsyncQueryId", id}, {"_currentAsyncQueryText", wait}})
            p.setProperty(kv[0], kv[1]);
        assertEquals(Arrays.asList(Arrays.asList("waited 2 seconds")), rows(QueryExecutor.executeQuery(wait, p, s, null, null, null, false, null, true)));

        // A timeout of 1 against a 30-second wait, so the query is aborted with "has expired".
        p.setProperty("AsyncQueryTimeout", "1");
        String sql = "SELECT SYSTEM$WAIT(30)";
        ErrorCodeException e = assertThrows(ErrorCodeException.class, () -> QueryExecutor.executeQuery(sql, p, s, null, null, null, false, null, true));
        assertTrue(e.getMessage().contains("has expired"), e.getMessage());
        long start = System.currentTimeMillis();   // the session's database runs the next statement once the aborted one is gone
        assertEquals(Arrays.asList(Arrays.asList(1L)), rows(QueryExecutor.executeSimpleQuery("SELECT 1", p, s)));
        // Ten seconds is well under the 30-second wait, so the aborted query is not still holding
        // the session.
        assertTrue(System.currentTimeMillis() - start < 10000);
    }
}
