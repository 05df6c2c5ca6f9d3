/*
 * Serves both directions of QUIC encoding. A buffer built from bytes reads them through a
 * ByteBuffer, while writes go to a separate byte stream, so reads and writes on one object never
 * see each other's data. Reading past the end throws the ByteBuffer's BufferUnderflowException.
 */
package DradaTix;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * QUIC buffer: reads a received byte array, or collects written bytes.
 * Integers use the RFC 9000 variable-length encoding unless named otherwise.
 */
class PacketBuffer {
    private final ByteBuffer in;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public PacketBuffer() {
        in = ByteBuffer.allocate(0);
    }

    public PacketBuffer(byte[] bs) {
        in = ByteBuffer.wrap(bs);
    }

    public int remaining() {
        return in.remaining();
    }

    public int size() {
        return out.size();
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    public byte readByte() {
        return in.get();
    }

    public byte[] readBytes(int len) {
        byte[] bs = new byte[len];
        in.get(bs);
        return bs;
    }

    public byte[] readRemaining() {
        return readBytes(in.remaining());
    }

    /**
     * Reads four bytes big-endian (ByteBuffer's default order) and masks them to an unsigned
     * value.
     */
    public long readUInt32() {
        return in.getInt() & 0xffffffffL;
    }

    /**
     * The top two bits of the first byte give the length as 1 << bits bytes, and its low six bits
     * start the value. E.g. 0x41 0x2c: bits 01 give 2 bytes, and the value is (0x01 << 8) | 0x2c =
     * 300.
     */
    public long readVarLong() {
        int b = in.get() & 0xff;
        long v = b & 0x3f;
        for (int i = (1 << (b >> 6)) - 1; i > 0; i--)
            v = (v << 8) | (in.get() & 0xff);
        return v;
    }

    // A transport parameter value: its length, then a variable-length integer.
    public long readParameterValue() {
        // The length prefix marks out a sub-buffer, and only its leading integer is read; the
        // whole declared length is consumed either way.
        return new PacketBuffer(readBytes((int) readVarLong())).readVarLong();
    }

    public void writeBytes(byte[] bs) {
        out.writeBytes(bs);
    }

    /**
     * Writes the low 32 bits big-endian, the form readUInt32 reads back.
     */
    public void writeUInt32(long v) {
        for (int shift = 24; shift >= 0; shift -= 8)
            out.write((int) (v >> shift));
    }

    /**
     * Writes big-endian and ORs the length code into the top two bits of the first byte;
     * numberOfTrailingZeros turns a length of 1, 2, 4 or 8 into 0 to 3. E.g. 300 takes 2 bytes:
     * 0x41, 0x2c. Values must be below 2^62 to fit.
     */
    public void writeVarInt(long v) {
        int len = varIntSize(v);
        for (int i = len - 1; i >= 0; i--)
            out.write((int) (v >> (8 * i)) | (i == len - 1 ? Integer.numberOfTrailingZeros(len) << 6 : 0));
    }

    /**
     * A transport parameter is the id, the byte length of the value's encoding, then the value,
     * the layout readParameterValue expects.
     */
    public void writeParameter(long id, long value) {
        writeVarInt(id);
        writeVarInt(varIntSize(value));
        writeVarInt(value);
    }

    public static int varIntSize(long v) {
        return v < 0x40 ? 1 : v < 0x4000 ? 2 : v < 0x40000000 ? 4 : 8;
    }

    public void writeLengthPrefixed(byte[] bs) {
        writeVarInt(bs.length);
        writeBytes(bs);
    }
}
