package DradaTix;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.SecureRandom;

/** MySQL wire protocol helpers: strings, length-encoded integers, framing, scramble seeds and OK/ERR/auth-switch packets. */
final class PacketUtil {
    /** The default max_allowed_packet, 4 MB. */
    public static final int maxPacketSize = 4194304;

    /**
     * Used only for scramble seeds.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private PacketUtil() {
    }

    public static void writeNullTerminatedString(PacketWriter out, String s, MySqlCharset cs) {
        out.writeBytes(s.getBytes(cs.charset()));
        out.writeByte(0);
    }

    /** Reads up to a NUL byte (or the end of the packet). */
    public static String readNullTerminatedString(PacketReader in, String encoding, CodingErrorAction onError) throws IOException {
        PacketWriter s = new PacketWriter();
        // The NUL is consumed but not kept; the end of the packet also ends the string.
        for (int b; in.hasRemaining() && (b = in.readByte()) != 0;)
            s.writeByte(b);
        // The given action decides whether bad bytes are replaced, ignored, or raise a
        // CharacterCodingException.
        return Charset.forName(encoding).newDecoder().onMalformedInput(onError).onUnmappableCharacter(onError)
                .decode(ByteBuffer.wrap(s.toByteArray())).toString();
    }

    public static long readLengthEncodedInteger(PacketReader in) throws IOException {
        int first = in.readByte();
        // Below 0xFB the byte is the value itself; 0xFC, 0xFD and 0xFE announce 2, 3 and 8 bytes,
        // and 0xFB and 0xFF are rejected.
        int size = first < 0xFB ? 0 : first == 0xFC ? 2 : first == 0xFD ? 3 : first == 0xFE ? 8 : -1;
        if (size < 0)
            throw new IOException("Invalid length-encoded integer 0x" + Integer.toHexString(first));
        if (size == 0)
            return first;
        long v = 0;
        byte[] b = in.readBytes(size);
        // The bytes are little-endian: FC 2C 01 reads as 0x012C = 300.
        for (int i = size - 1; i >= 0; i--)
            v = v << 8 | (b[i] & 0xFF);
        return v;
    }

    private static void writeLengthEncodedInteger(PacketWriter out, long v) {
        if (v < 0xFB) {
            out.writeByte((int) v);
            return;
        }
        // Example: 300 is written FC 2C 01; values of 2^24 and above take 8 bytes.
        int size = v < 0x10000 ? 2 : v < 0x1000000 ? 3 : 8;
        out.writeByte(size == 2 ? 0xFC : size == 3 ? 0xFD : 0xFE);
        for (int i = 0; i < size; i++)
            out.writeByte((int) (v >>> 8 * i));
    }

    /** Frames a payload: 3-byte length, sequence id, payload. */
    public static byte[] wrapPacket(PacketWriter payload, byte sequenceId) {
        PacketWriter p = new PacketWriter();
        int n = payload.size();
        // The low two bytes of the size and then its third byte give the 3-byte length: 70000 =
        // 0x011170 goes out as 70 11 01.
        p.writeShort(n);
        p.writeByte(n >> 16);
        p.writeByte(sequenceId);
        p.writeBytes(payload.toByteArray());
        return p.toByteArray();
    }

    private static byte[] seed(int n) {
        byte[] b = new byte[n];
        // Each byte is from 1 to 127, never 0, so a NUL that follows a scramble cannot end it
        // early.
        for (int i = 0; i < n; i++)
            b[i] = (byte) (1 + RANDOM.nextInt(127));
        return b;
    }

    public static byte[] generateSeed8() {
        return seed(8);
    }

    public static byte[] generateSeed12() {
        return seed(12);
    }

    public static boolean isCachingSha2Password(String pluginName) {
        // Compared case-insensitively.
        return "caching_sha2_password".equalsIgnoreCase(pluginName);
    }

    /** An ERR packet. */
    public static byte[] buildErrorPacket(SequenceId seq, ErrorCode error, MySqlCharset cs) {
        PacketWriter out = new PacketWriter();
        // 0xFF marks an ERR packet, then a 2-byte error code.
        out.writeByte(0xFF);
        out.writeShort(error.code);
        // '#' introduces the SQL state; the message fills the rest of the packet with no
        // terminator.
        out.writeByte('#');
        out.writeBytes(error.sqlState.getBytes(cs.charset()));
        out.writeBytes(error.message.getBytes(cs.charset()));
        return wrapPacket(out, seq.value);
    }

    /** An OK packet; the status says autocommit, or in a transaction. */
    public static byte[] buildOkPacket(SequenceId seq, long affectedRows, long lastInsertId, int warnings, String info,
            boolean inTransaction, MySqlCharset cs) {
        PacketWriter out = new PacketWriter();
        // 0x00 marks an OK packet; the row count and insert id are length-encoded.
        out.writeByte(0);
        writeLengthEncodedInteger(out, affectedRows);
        writeLengthEncodedInteger(out, lastInsertId);
        // Status flags: 1 is "in transaction", 2 is "autocommit"; only one is ever set.
        out.writeShort(inTransaction ? 1 : 2);
        out.writeShort(warnings);
        // The info text fills the rest of the packet, with no terminator.
        out.writeBytes(info.getBytes(cs.charset()));
        return wrapPacket(out, seq.value);
    }

    /** Asks the client to answer the scramble with another authentication plugin. */
    public static byte[] buildAuthSwitchRequest(SequenceId seq, byte[] scramble, String pluginName) {
        PacketWriter out = new PacketWriter();
        // 0xFE marks the auth-switch request.
        out.writeByte(0xFE);
        writeNullTerminatedString(out, pluginName, MySqlCharset.DEFAULT);
        out.writeBytes(scramble);
        // A closing NUL ends the scramble, which is why seeds contain no zero bytes.
        out.writeByte(0);
        return wrapPacket(out, seq.value);
    }
}
