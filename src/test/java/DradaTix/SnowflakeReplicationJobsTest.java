package DradaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job S10: replication converters, the JDBC wrappers and the byte streams of the Snowflake client. */
class SnowflakeReplicationJobsTest {
    static ColumnMetadata col(int type) {
        return new ColumnMetadata("C", type, 20);
    }

    static Object convert(int from, int to, Object value, Options o) throws Exception {
        return TypeConverterFactory2.createConverter(col(from), col(to), o, new BindFormatter()).convert(value, o);
    }

    @Test
    void convertersTurnSourceValuesIntoTargetValues() throws Exception {
        Options o = new Options();
        assertEquals("12.50", convert(Types.DECIMAL, Types.VARCHAR, new BigDecimal("12.50"), o));
        assertEquals(12L, convert(Types.DECIMAL, Types.BIGINT, new BigDecimal("12.7"), o));
        assertEquals("13:45:30.000", convert(Types.TIME, Types.VARCHAR, Time.valueOf("13:45:30"), o));
        Options minutesFirst = new Options();
        minutesFirst.path = "mm-HH.fff";
        assertEquals("30-07.250", convert(Types.TIME, Types.VARCHAR, java.time.LocalTime.of(7, 30, 15, 250000000), minutesFirst));
        assertEquals("01AB", TypeConverterFactory.getConverter(Types.VARBINARY, Types.VARCHAR, new BindFormatter()).convert(new byte[] {1, (byte) 0xAB}, o));
        assertEquals(7, TypeConverterFactory.getConverter(Types.INTEGER, Types.VARCHAR, null).convert(7, o));

        CharArrayClob clob = new CharArrayClob("hello".toCharArray());
        assertEquals("ell", clob.getSubString(2, 3));
        EmptyResultSet empty = EmptyResultSet.create();
        assertTrue(empty.next());
        assertEquals("1", empty.getValue(0, Types.VARCHAR));
        assertFalse(empty.next());
    }

    @Test
    void converterChoiceFollowsSourceAndTargetTypes() throws Exception {
        Options o = new Options();
        assertNull(TypeConverterFactory2.createConverter(col(Types.INTEGER), col(Types.INTEGER), o, null));
        assertNull(TypeConverterFactory2.createConverter(col(Types.DATE), col(Types.TIMESTAMP), o, null));
        assertEquals(1, convert(Types.BOOLEAN, Types.INTEGER, true, o));
        assertEquals("2024-02-29", convert(Types.DATE, Types.CHAR, java.sql.Date.valueOf("2024-02-29"), o));
        assertEquals("2024-02-29 13:45:30.5", convert(Types.TIMESTAMP, Types.VARCHAR, Timestamp.valueOf("2024-02-29 13:45:30.5"), o));
        assertArrayEquals(new byte[] {7}, (byte[]) convert(Types.BLOB, Types.VARBINARY, new javax.sql.rowset.serial.SerialBlob(new byte[] {7}), o));
        assertNull(convert(Types.TIME, Types.VARCHAR, null, o));

        o.path = "HH:mm";
        assertEquals("13:45", convert(Types.TIME, Types.VARCHAR, Time.valueOf("13:45:30"), o));
        assertEquals("10:15", convert(Types.TIME, Types.VARCHAR, java.time.LocalTime.of(10, 15), o));
        assertThrows(FunctionException.class, () -> convert(Types.TIME, Types.VARCHAR, "10:15", o));

        // local date-times are kept local only when the debug switch is on and the target is local too
        List<String> local = Arrays.asList("IsLocalDateTime", "true");
        ColumnMetadata src = new ColumnMetadata(0, null, null, null, "T", Types.TIMESTAMP, 0, 0, 0, 0, false, false, false, true, true, false, false, null, null, local);
        LocalDateTime t = LocalDateTime.of(2024, 2, 29, 13, 45);
        o.debug = true;
        assertEquals(t, TypeConverterFactory2.createConverter(src, ColumnMetadata.create(0, null, null, "T", "T", src), o, null).convert(Timestamp.valueOf(t), o));
        assertEquals("2024-02-29T13:45", TypeConverterFactory2.createConverter(src, col(Types.VARCHAR), o, null).convert(t, o));
        assertEquals(Timestamp.valueOf(t), TypeConverterFactory2.createConverter(src, col(Types.TIMESTAMP), o, null).convert(t, o));
    }

    @Test
    void clobChecksRangesAndRefusesWrites() throws Exception {
        CharArrayClob clob = new CharArrayClob("hello".toCharArray());
        assertEquals(5, clob.length());
        char[] two = new char[2];
        clob.getCharacterStream(4, 2).read(two);
        assertEquals("lo", new String(two));
        assertEquals("hello", new String(clob.getAsciiStream().readAllBytes()));
        SQLException e = assertThrows(SQLException.class, () -> clob.getSubString(0, 1));
        assertEquals("Index out of range: The 'pos' must be between 1 and 5.", e.getMessage());
        assertThrows(SQLException.class, () -> clob.getSubString(4, 3));
        assertThrows(SQLException.class, () -> clob.setString(1, "x"));
    }

    @Test
    void byteStreamsWriteFilesCountBytesAndChunkOutput(@TempDir Path dir) throws Exception {
        ByteStreamHandler h = new ByteStreamHandler(1024);
        h.fileName = "out.bin";
        h.open(dir.toString(), null, false);
        h.write("abc".getBytes());
        h.close(false);
        assertEquals("abc", Files.readString(dir.resolve("out.bin")));
        DriverException e = assertThrows(DriverException.class, () -> h.open(dir.toString(), null, false));
        assertEquals(613, e.getErrorCode());

        ByteStreamHandler counter = new ByteStreamHandler(0);
        byte[] mb = new byte[1 << 20];
        for (int i = 0; i < 2049; i++)
            counter.write(mb);
        assertEquals(2049L << 20, counter.getByteCount());

        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        byte[] data = new byte[70000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        try (OutputStream out = new BufferedChunkStream(sink, 1000)) {
            out.write(data, 0, 10);
            out.write(data[10]);
            out.write(Arrays.copyOfRange(data, 11, data.length));
        }
        assertArrayEquals(data, sink.toByteArray());
        OutputStream full = new OutputStream() {   // a sink that takes nothing: its failures reach the writer
            public void write(int b) throws IOException { throw new IOException("full"); }
            public void flush() throws IOException { throw new IOException("full"); }
        };
        assertThrows(UncheckedIOException.class, () -> new BufferedChunkStream(full, 1000).write(data));
        assertThrows(IOException.class, () -> new BufferedChunkStream(full, 1000).close());
    }
}
