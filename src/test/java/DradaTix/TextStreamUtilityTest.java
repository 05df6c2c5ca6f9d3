package DradaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class TextStreamUtilityTest {

    private static byte[] ascii(String s) {
        // ISO-8859-1 turns each character below 256 into one byte, so the escape text stays byte
        // for byte.
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    void decodersKeepIncompleteTailsForTheNextCall() throws Exception {
        QuotedPrintableDecoder qp = new QuotedPrintableDecoder();
        byte[] first = ascii("caf=C");
        // The input ends inside an escape (=C). Only "caf" comes back, and =C is kept for the next
        // call.
        assertArrayEquals(ascii("caf"), qp.decode(first, 0, first.length));
        // The leading 3 completes =C3, then =A9 follows; =\r\n is a soft line break that yields
        // nothing. The bytes C3 A9 are é in UTF-8.
        byte[] second = ascii("3=A9=\r\n!");
        assertEquals("é!", new String(qp.decode(second, 0, second.length), StandardCharsets.UTF_8));

        StringBuilder out = new StringBuilder();
        // The 4-char buffer is smaller than the text, so the sink may be called more than once;
        // out joins the calls.
        StreamTextDecoder td = new StreamTextDecoder(4, (c, off, n) -> out.append(c, off, n));
        // 0xC3 opens a two-byte UTF-8 sequence and is held until 0xA9 arrives in the next call.
        byte[] bytes = {'a', 'b', 'c', 'd', 'e', (byte) 0xC3};
        td.decodeBytes(bytes, 0, bytes.length);
        // Decoding leaves the caller's array unchanged.
        assertArrayEquals(new byte[] {'a', 'b', 'c', 'd', 'e', (byte) 0xC3}, bytes);
        td.decodeBytes(new byte[] {(byte) 0xA9}, 0, 1);
        assertEquals("abcdeé", out.toString());
    }

    @Test
    void decodersRejectBadInput() throws Exception {
        byte[] bad = ascii("=ZZ");
        assertThrows(DriverException.class, () -> new QuotedPrintableDecoder().decode(bad, 0, bad.length));
        // With no replacement text, an invalid byte throws FunctionException. The four-argument
        // form substitutes "?" instead.
        StreamTextDecoder strict = new StreamTextDecoder(8, null);
        assertThrows(FunctionException.class, () -> strict.decodeBytes(new byte[] {(byte) 0xFF}, 0, 1));
        StringBuilder out = new StringBuilder();
        new StreamTextDecoder(8, "utf-8", "?", (c, off, n) -> out.append(c, off, n)).decodeBytes(new byte[] {'a', (byte) 0xFF}, 0, 2);
        assertEquals("a?", out.toString());
    }

    @Test
    void utilitiesMapCountTransformReadAndFormat() throws Exception {
        ConversionMap map = new ConversionMap();
        Conversion c = new Conversion("VARCHAR", "Integer");
        map.store(c);
        // The lookup matches both type names regardless of case.
        assertSame(c, map.lookup(new Conversion("varchar", "INTEGER")));
        assertNull(map.lookup(new Conversion("varchar", "date")));

        LongCounter counter = new LongCounter(1);
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // Starting at 1, the value stays 1 for four calls, then rises by one every three
            // calls. The first call (i == 0) leaves the start unchanged, as five shows.
            counter.step(3, 10, i == 0);
            values.add(counter.getValue());
        }
        assertEquals(List.of(1L, 1L, 1L, 1L, 2L, 2L, 2L, 3L, 3L, 3L), values);
        LongCounter five = new LongCounter(5);
        five.step(3, 10, true);
        assertEquals(5L, five.getValue());

        StreamTransform upper = new StreamTransform(null) {
            @Override
            public void collect(InputStream in, OutputStream out, Vector options, Vector others) {
                try {
                    out.write(new String(in.readAllBytes(), StandardCharsets.UTF_8).toUpperCase().getBytes(StandardCharsets.UTF_8));
                    others.add("collected");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void emit(InputStream in, OutputStream out, Vector options, Vector others) {
                try {
                    in.transferTo(out);
                    others.addAll(options);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Vector others = new Vector();
        upper.run(new ByteArrayInputStream("abc".getBytes()), out, new Vector(), others);
        assertEquals("ABC", out.toString());
        assertEquals(List.of("collected"), others);

        TempFileBuffer buf = new TempFileBuffer();
        buf.write(new byte[] {1, 2, 3});
        WrapperInputStream in = new WrapperInputStream(buf);
        assertEquals(1, in.read());
        assertArrayEquals(new byte[] {2, 3}, in.readAllBytes());
        assertEquals(-1, in.read());

        ByteArrayFormatter f = new ByteArrayFormatter();
        f.setBytes(new byte[] {1, (byte) 0xFF});
        // The text gives type 22, mode 3 and the length, then each byte as 0x and two upper-case
        // hex digits.
        assertEquals("type 22, mode 3, length 2, 0x01, 0xFF", f.toString());
        assertEquals(f.toString(), f.toString());
    }
}
