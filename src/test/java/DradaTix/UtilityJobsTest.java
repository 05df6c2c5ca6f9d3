package DradaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class UtilityJobsTest {

    @Test
    void tokenizesPlainAndQuotedText() {
        // Every character of ",;" splits. Tokens keep the spaces around them, hence trim.
        Tokenizer t = new Tokenizer("a, b;c", ",;");
        List<String> out = new ArrayList<>();
        while (t.hasMoreTokens()) out.add(t.nextToken().trim());
        assertEquals(List.of("a", "b", "c"), out);

        Tokenizer q = new Tokenizer("\"a,x\",b,c", ",");
        // A delimiter inside quotes does not split, and the quotes stay in the token.
        q.setQuoteAware(true);
        out.clear();
        while (q.hasMoreTokens()) out.add(q.nextToken());
        assertEquals(List.of("\"a,x\"", "b", "c"), out);
        // An unclosed quote ending in a backslash returns the rest as one token rather than
        // failing.
        Tokenizer open = new Tokenizer("'ab\\", ",");
        open.setQuoteAware(true);
        assertEquals("'ab\\", open.nextToken());

        // With true the scan gives 3, the backslash before the second newline, not the newline at
        // 0. It reports 'n' as the matched value.
        TokenScanner s = new TokenScanner("\nab\\\ncd", new char[] {'\n', 'n'});
        assertEquals(3, s.indexOfDelimiter(0, true));
        assertEquals('n', s.getMatchedValue());
        assertEquals(0, new TokenScanner("\rx", TokenScanner.escapeTable).indexOfDelimiter(0, false));
    }

    @Test
    void sqlArrayGivesTypedArrays() throws SQLException {
        List<Object> doubles = new ArrayList<>(Arrays.asList(1.5d, 2.5d, 3.5d));
        // getArray(2, 5) starts at the 1-based index 2. A count past the end gives only the two
        // values left: 2.5 and 3.5.
        assertArrayEquals(new Double[] {2.5d, 3.5d}, (Object[]) new SqlArray(Types.FLOAT, "FLOAT", doubles).getArray(2, 5));
        List<Object> floats = new ArrayList<>(Arrays.asList(1f, 2f));
        assertTrue(new SqlArray(Types.REAL, "REAL", floats).getArray() instanceof Float[]);
        // An INTEGER array holding doubles throws SQLException.
        assertThrows(SQLException.class, () -> new SqlArray(Types.INTEGER, "INT", doubles).getArray(0, 1));
        assertThrows(UnsupportedOperationException.class, () -> new SqlArray(Types.INTEGER, "INT", doubles).getResultSet());
    }

    @Test
    void smallHoldersKeepTheirValues() {
        IntStack stack = new IntStack();
        for (int i = 0; i < 40; i++) stack.push(i);
        assertEquals(40, stack.size());
        assertEquals(39, stack.pop());
        assertEquals(38, stack.peek());

        ByteArrayCache cache = new ByteArrayCache();
        cache.store("h", new byte[] {1});
        assertArrayEquals(new byte[] {1}, cache.load("h"));
        assertNull(cache.load("x"));

        byte[] buf = new byte[10];
        // The value is stored little-endian from offset 1, so its lowest byte 0x08 lands at
        // buf[1].
        LongByteCodec.writeLongLE(0x0102030405060708L, buf, 1);
        assertEquals(0x08, buf[1]);
        assertEquals(0x0102030405060708L, LongByteCodec.readLongLE(buf, 1));
    }

    @Test
    void errorsCarryCodeAndState() {
        ErrorCodeException e = new ErrorCodeException(42, "boom");
        assertEquals("[42] boom", e.toString());
        // A plain cause gets code 700; wrapping an ErrorCodeException keeps its code, 42.
        assertEquals(700, new ErrorCodeException(new IllegalStateException("x")).getErrorCode());
        assertEquals(42, new ErrorCodeException(e, "wrapped").getErrorCode());
        assertEquals("HY000", new SqlStateException("bad", 7).getSQLState());
    }

    @Test
    void rttFollowsRfc9002() {
        RttEstimator rtt = new RttEstimator();
        // Before any sample, the smoothed RTT is 333.
        assertEquals(333, rtt.getSmoothedRtt());
        rtt.onSample(100, 0);
        rtt.onSample(200, 0);
        // The first sample sets srtt 100 and rttvar 50. Then 200 gives rttvar 3/4*50 + 1/4*100 =
        // 62.5 and srtt 7/8*100 + 1/8*200 = 112.5, both truncated.
        assertEquals(62, rtt.getRttVar());
        assertEquals(112, rtt.getSmoothedRtt());
        assertEquals(112 + 4 * 62 + 5, rtt.computeTimeout(5));
        // the ack delay is subtracted when latest_rtt >= min_rtt + ack_delay
        RttEstimator delayed = new RttEstimator();
        delayed.onSample(100, 0);
        delayed.onSample(110, 10);
        // 110 - 10 = 100 equals the minimum, so the sample counts as 100. srtt stays 100 and
        // rttvar is 3/4*50 = 37.5.
        assertEquals(100, delayed.getSmoothedRtt());
        assertEquals(37, delayed.getRttVar());
    }
}
