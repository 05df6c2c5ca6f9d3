package DradaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The rules the Snowflake client's jobs rest on: type mapping, bind values, decoding, retries, errors, chunk URLs. */
class SnowflakeQueryRulesTest extends SnowflakeStandInTest {
    static List<List<Object>> query(String sql, RequestConfig p, SessionState s) throws Exception {
        return SnowflakeQueryJobsTest.rows(QueryExecutor.executeSimpleQuery(sql, p, s));
    }

    @Test
    void typesMapBetweenSnowflakeAndJdbc() throws Exception {
        // Scale-0 numbers narrow by precision: 4 gives SMALLINT, 9 INTEGER, 18 BIGINT, and 19
        // upward DECIMAL. Type names match in any case.
        assertEquals(Types.SMALLINT, QueryExecutor.getSqlType("NUMBER", 4, 0, true, true));
        assertEquals(Types.INTEGER, QueryExecutor.getSqlType("fixed", 9, 0, true, true));
        assertEquals(Types.BIGINT, QueryExecutor.getSqlType("NUMBER", 18, 0, true, true));
        // With the last flag false, a precision of 4 widens to BIGINT.
        assertEquals(Types.BIGINT, QueryExecutor.getSqlType("NUMBER", 4, 0, true, false));
        assertEquals(Types.DECIMAL, QueryExecutor.getSqlType("NUMBER", 19, 0, true, true));
        assertEquals(Types.DECIMAL, QueryExecutor.getSqlType("DECIMAL", 10, 2, true, true));
        // With the fourth argument false, scale 0 still maps to DECIMAL.
        assertEquals(Types.DECIMAL, QueryExecutor.getSqlType("NUMBER", 10, 0, false, true));
        assertEquals(Types.DOUBLE, QueryExecutor.getSqlType("FLOAT8", 0, 0, true, true));
        assertEquals(Types.TIMESTAMP, QueryExecutor.getSqlType("timestamp_tz", 0, 9, true, true));
        assertEquals(Types.VARCHAR, QueryExecutor.getSqlType("VARIANT", 0, 0, true, true));
        assertEquals(Types.BINARY, QueryExecutor.getSqlType("BINARY", 0, 0, true, true));

        // A third argument of TEXT overrides the mapping. A TIMESTAMP_TZ session type and a CLOB
        // both go as TEXT.
        assertEquals("FIXED", QueryExecutor.getSnowflakeType(Types.BIGINT, null, null));
        assertEquals("REAL", QueryExecutor.getSnowflakeType(Types.FLOAT, null, null));
        assertEquals("DATE", QueryExecutor.getSnowflakeType(Types.DATE, null, null));
        assertEquals("TEXT", QueryExecutor.getSnowflakeType(Types.DATE, null, "TEXT"));
        assertEquals("TIMESTAMP_NTZ", QueryExecutor.getSnowflakeType(Types.TIMESTAMP, "TIMESTAMP_NTZ", null));
        assertEquals("TEXT", QueryExecutor.getSnowflakeType(Types.TIMESTAMP, "TIMESTAMP_TZ", null));
        assertEquals("TEXT", QueryExecutor.getSnowflakeType(Types.CLOB, null, null));
    }

    @Test
    void boundValuesReachTheServiceAsTheyWere() throws Exception {
        RequestConfig p = props("BINDDB");
        p.setProperty("BindingType", "default");
        SessionState s = new PasswordAuthenticator(p).openSession();
        query("CREATE TABLE B(D DATE, T TIME, TS TIMESTAMP_LTZ, BIN VARBINARY, F BOOLEAN, TXT VARCHAR(20))", p, s);
        Object[][] values = {{Types.DATE, "2024-02-29"}, {Types.TIME, "13:45:30"}, {Types.TIMESTAMP, "2024-02-29T13:45:30"},
                {Types.BINARY, new byte[] {1, (byte) 0xAB}}, {Types.BOOLEAN, "yes"}, {Types.VARCHAR, "a\"b\\c\n"}};
        ArrayList bindings = new ArrayList();
        String[] texts = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            int type = (Integer) values[i][0];
            texts[i] = QueryExecutor.getBindValueString(type, new BindValue("p" + i, type, values[i][1]), p, s);
            bindings.add(String.valueOf(i + 1));
            bindings.add(new ArrayList(Arrays.asList("type", QueryExecutor.getSnowflakeType(type, s.getTimestampType(), null), "value", texts[i])));
        }
        // 2024-02-29 is 19782 days after the epoch, and 19782 × 86400000 = 1709164800000 ms.
        // 13:45:30 is 49530 s, so 49530000000000 ns. Bytes become lowercase hex, "yes" becomes
        // true, and quote, backslash and newline are escaped. The timestamp text is not checked.
        assertEquals(Arrays.asList("1709164800000", "49530000000000", "01ab", "true", "a\\\"b\\\\c\\n"),
                Arrays.asList(texts[0], texts[1], texts[3], texts[4], texts[5]));
        // A LocalDateTime bound to DATE or TIME yields the same numbers as the strings above.
        assertEquals(Arrays.asList("1709164800000", "49530000000000"), Arrays.asList(   // date-times bound to a date or a time
                QueryExecutor.getBindValueString(Types.DATE, new BindValue("d", Types.DATE, LocalDateTime.parse("2024-02-29T00:00")), p, s),
                QueryExecutor.getBindValueString(Types.TIME, new BindValue("t", Types.TIME, LocalDateTime.parse("2024-02-29T13:45:30")), p, s)));
        QueryExecutor.executeWithParams("INSERT INTO B VALUES (?, ?, ?, ?, ?, ?)", p, s, bindings, null, null).close();

        // Binary reads back as uppercase hex.
        assertEquals(Arrays.asList(Arrays.asList(Date.valueOf("2024-02-29"), Time.valueOf("13:45:30"), Timestamp.valueOf("2024-02-29 13:45:30"),
                "01AB", true, "a\"b\\c\n")), query("SELECT * FROM B", p, s));

        // Only the "default" binding type sends the epoch numbers above.
        p.remove("BindingType");   // other binding types write dates and times in the session's input formats
        assertEquals("2024-02-29", QueryExecutor.getBindValueString(Types.DATE, new BindValue("d", Types.DATE, "2024-02-29"), p, s));
        assertEquals("13:45:30", QueryExecutor.getBindValueString(Types.TIME, new BindValue("t", Types.TIME, "13:45:30"), p, s));

        StageMetadata options = new StageMetadata();
        options.nullIf = "\\N";
        // A null value is written as the nullIf marker, whatever the format.
        assertEquals("\\N", QueryExecutor.convertBindValue("DATE", Types.DATE, "yyyy", new BindValue("p", Types.DATE, null), options, new BindFormatter()));
    }

    @Test
    void arrowAndJsonDecodeScaledNumbersTimesAndZonedTimestamps() throws Exception {
        RequestConfig p = props("DECODEDB");
        SessionState s = new PasswordAuthenticator(p).openSession();
        query("CREATE TABLE X(TZ3 TIMESTAMP(3) WITH TIME ZONE, NTZ0 TIMESTAMP(0), BIG DECIMAL(38,10), NEG DECIMAL(18,4), T6 TIME(6))", p, s);
        query("INSERT INTO X VALUES (TIMESTAMP WITH TIME ZONE '2024-01-02 03:04:05.678-05:00', TIMESTAMP '2024-01-02 03:04:05', "
                + "1234567890123456789012345678.0123456789, -1.5, TIME '01:02:03.456789')", p, s);
        // -05:00 moves 03:04:05.678 to 08:04:05.678 UTC. Scale 4 pads -1.5 to -1.5000, and the
        // 38-digit value exceeds a long.
        List<Object> expected = Arrays.asList(Timestamp.from(Instant.parse("2024-01-02T08:04:05.678Z")),
                Timestamp.from(Instant.parse("2024-01-02T03:04:05Z")), new BigDecimal("1234567890123456789012345678.0123456789"),
                new BigDecimal("-1.5000"), Time.valueOf("01:02:03"));
        for (String format : new String[] {"JSON", "ARROW"}) {
            query("ALTER SESSION SET JDBC_QUERY_RESULT_FORMAT = '" + format + "'", p, s);
            ResultSet2 rs = QueryExecutor.executeSimpleQuery("SELECT * FROM X", p, s);
            assertTrue(rs.next());
            assertEquals(expected, SnowflakeQueryJobsTest.row(rs), format);
            assertEquals(LocalDateTime.parse("2024-01-02T03:04:05"), rs.getValue(1, 132183 /* wall-clock time */), format);
            if (format.equals("ARROW"))
                assertEquals("2024-01-02 03:04:05.678 -0500", rs.getValue(0, Types.VARCHAR));
            rs.close();
        }
        // The year 300000000 is beyond a Timestamp, so text, TIME and DATE reads all give null.
        ResultSet2 far = QueryExecutor.executeSimpleQuery("SELECT CAST('300000000-01-01 00:00:00' AS TIMESTAMP(9)), "   // beyond a Timestamp: NULL
                + "CAST('300000000-01-01 00:00:00+00:00' AS TIMESTAMP(9) WITH TIME ZONE)", p, s);
        assertTrue(far.next());
        for (int type : new int[] {Types.VARCHAR, Types.TIME, Types.DATE})
            assertEquals(Arrays.asList(null, null), Arrays.asList(far.getValue(0, type), far.getValue(1, type)));
        far.close();
        // YYYY becomes yyyy, DD dd, HH24 HH, MI mm, and FF6 SSSSSS.
        assertEquals("yyyy-MM-dd HH:mm:ss.SSSSSS", TemporalConverter.normalizeFractionFormat("YYYY-MM-DD HH24:MI:SS.FF6", new ColumnSpec()));
        assertEquals("SSS", TemporalConverter.normalizeFractionFormat("FF3", new ColumnSpec()));
        ColumnSpec scale3 = new ColumnSpec();
        scale3.scale = 3;
        // FF without digits takes the column's scale, so 3 gives SSS. TZH:TZM becomes XXX.
        assertEquals("HH:mm:ss.SSS XXX", TemporalConverter.normalizeFractionFormat("HH24:MI:SS.FF TZH:TZM", scale3));
    }

    @Test
    void jsonRowsHoldTheValuesTheyList() throws Exception {
        RowCollector rows = new RowCollector();
        // "[]" gives an empty row. "[1,]" gives a single value, the text "1", so numbers stay text
        // and a trailing comma adds nothing.
        char[] text = "[\"a\",null],[],[1,]".toCharArray();
        new JsonArrayParser(rows).feed(text, 0, text.length);
        assertEquals(Arrays.asList(Arrays.asList("a", null), Arrays.asList(), Arrays.asList("1")), rows.getRows());
    }

    @Test
    void retryableAnswersAreRetriedAndErrorsKeepTheirCodes() throws Exception {
        RequestConfig p = props("RETRYDB");
        SessionState s = new PasswordAuthenticator(p).openSession();
        // Two 503 answers are retried until the query succeeds. A 400 is thrown at once, and the
        // session still works afterwards.
        standIn.failNext(2, 503);
        assertEquals(Arrays.asList(Arrays.asList(1L)), query("SELECT 1", p, s));
        standIn.failNext(1, 400);
        FunctionException bad = assertThrows(FunctionException.class, () -> query("SELECT 1", p, s));
        assertFalse(ErrorFactory.isRetryable(bad));
        assertEquals(Arrays.asList(Arrays.asList(2L)), query("SELECT 2", p, s));

        SnowflakeException missing = assertThrows(SnowflakeException.class, () -> query("SELECT * FROM NOPE", p, s));
        // A missing table keeps the service's code 2003 and SQL state 42S02. A failed login keeps
        // 390100 and 08004.
        assertEquals(2003, missing.getErrorCode());
        assertEquals("42S02", missing.getSqlState());
        // p belongs to this test only, so the wrong password reaches no other test.
        p.setProperty("password", "wrong");
        SnowflakeException login = assertThrows(SnowflakeException.class, () -> new PasswordAuthenticator(p).openSession());
        assertEquals(390100, login.getErrorCode());
        assertEquals("08004", login.getSqlState());
    }

    @Test
    void recoveryIsOnlyForAnUnfinishedQuery() throws Exception {
        RequestConfig p = props("RECOVERDB");
        p.setProperty("AttemptRecoveryAsyncQuery", "true");
        SessionState s = new PasswordAuthenticator(p).openSession();
        query("CREATE TABLE R(ID INT)", p, s);
        String count = "SELECT COUNT(*) FROM R";
        // With no pending query id, each call runs the query afresh. The second count sees the
        // inserted row rather than the first result.
        assertEquals(Arrays.asList(Arrays.asList(0L)), SnowflakeQueryJobsTest.rows(QueryExecutor.executeQuery(count, p, s, null, null, null, false, null, true)));
        query("INSERT INTO R VALUES (1)", p, s);
        assertEquals(Arrays.asList(Arrays.asList(1L)), SnowflakeQueryJobsTest.rows(QueryExecutor.executeQuery(count, p, s, null, null, null, false, null, true)));
    }

    @Test
    void expiredChunkUrlsAreRefreshedChunkByChunk() throws Exception {
        RequestConfig p = props("CHUNKDB");
        p.setProperty("MaxThreads", "1");
        SessionState s = new PasswordAuthenticator(p).openSession();
        query("CREATE TABLE C(ID INT)", p, s);
        query("INSERT INTO C SELECT X FROM SYSTEM_RANGE(1, 6)", p, s);
        standIn.setRowsPerChunk(1);
        // Six rows at one per chunk make six chunks, with URLs valid for 2 s. The 2500 ms sleep
        // lets every unread chunk's URL expire.
        standIn.setChunkUrlSeconds(2);
        try {
            for (String format : new String[] {"JSON", "ARROW"}) {
                query("ALTER SESSION SET JDBC_QUERY_RESULT_FORMAT = '" + format + "'", p, s);
                ResultSet2 rs = QueryExecutor.executeSimpleQuery("SELECT ID FROM C ORDER BY ID", p, s);
                assertTrue(rs.next());
                if (rs instanceof ChunkedResultSet)   // a chunk's row count stays as reported until its rows are read
                    assertEquals(1, ((ChunkedResultSet) rs).chunks[0].rowCount);
                Thread.sleep(2500);
                List<Object> ids = new ArrayList<>(Arrays.asList(rs.getObject(0)));
                while (rs.next())
                    ids.add(rs.getObject(0));
                assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L), ids, format);
            }
        } finally {
            standIn.setRowsPerChunk(1000);
            standIn.setChunkUrlSeconds(0);
        }
    }

    @Test
    void statusRowsCountTheStatementsThatSucceeded() throws Exception {
        JsonPathReader json = new JsonPathReader();
        json.setInput("{\"data\":{\"rowtype\":[],\"statementTypeId\":24576,\"rowset\":[[\"Statement 1 executed successfully.\"],"
                + "[\"Statement 2 failed.\"],[\"Statement 3 executed successfully.\"]]}}");
        json.parse();
        ChunkResultSet rs = new ChunkResultSet("request", json, new ColumnMetadata[0], true, "query", 1, props("X"), new SessionState());
        // Two of the three status rows say "executed successfully", so the update count is 2.
        assertEquals(2, rs.getUpdateCount());
    }
}
