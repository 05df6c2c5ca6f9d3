/*
 * A byte buffer that is appended to at len and read from pos independently, so data written to it
 * can be read back from the same object. Multi-byte integers are big-endian, and strings carry a
 * two-byte prefix holding their UTF-8 byte count.
 */
package DradaTix;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * MQTT data (MQTT 5.0 §1.5: two- and four-byte integers, variable byte integers,
 * UTF-8 strings) written to the end of a growing buffer and read from its position.
 */
class PropertyWriter {
    private byte[] buf = new byte[64];
    private int len;
    private int pos;

    public void writeByte(int b) {
        // Capacity doubles when the buffer is full: 64, then 128, then 256 bytes.
        if (len == buf.length)
            buf = Arrays.copyOf(buf, 2 * len);
        // Only the low eight bits of b are stored, which is why callers can pass shifted ints
        // without masking them.
        buf[len++] = (byte) b;
    }

    public void writeBytes(byte[] bs) {
        for (byte b : bs)
            writeByte(b);
    }

    public void writeUInt16(int v) {
        writeByte(v >> 8);
        writeByte(v);
    }

    public void writeInt32(long v) {
        // Writes the low 32 bits big-endian as two 16-bit halves; any higher bits of v are
        // dropped.
        writeUInt16((int) (v >> 16));
        writeUInt16((int) v);
    }

    public void writeVarInt(int v) {
        do {
            // Seven bits go into each byte, lowest group first, with the high bit set while more
            // bytes follow. For example, 321 gives 0xC1 0x02, and 0 gives the single byte 0x00.
            writeByte((v & 0x7f) | (v > 0x7f ? 0x80 : 0));
            v >>>= 7;
        } while (v > 0);
    }

    public void writeString(String s) {
        byte[] bs = s.getBytes(StandardCharsets.UTF_8);
        // The prefix counts UTF-8 bytes, not chars, so "é" gets length 2.
        writeUInt16(bs.length);
        writeBytes(bs);
    }

    public int readByte() {
        if (pos >= len)
            throw new IllegalStateException("MQTT data ends early");
        return buf[pos++] & 0xff;
    }

    public byte[] readBytes(int n) {
        if (n < 0 || pos + n > len)
            throw new IllegalStateException("MQTT data ends early");
        pos += n;
        return Arrays.copyOfRange(buf, pos - n, pos);
    }

    public int readUInt16() {
        return (readByte() << 8) | readByte();
    }

    public long readInt32() {
        return ((long) readUInt16() << 16) | readUInt16();
    }

    public int readVarInt() {
        int v = 0;
        // b starts with its high bit set so that at least one byte is read. The loop ends after
        // the first byte whose continuation bit is clear.
        for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7)
            v |= ((b = readByte()) & 0x7f) << shift;
        return v;
    }

    public String readString() {
        return new String(readBytes(readUInt16()), StandardCharsets.UTF_8);
    }

    public int getPosition() {
        return pos;
    }

    /**
     * Resets only the read position; the written bytes and len stay as they are.
     */
    public void rewind() {
        pos = 0;
    }

    public int size() {
        return len;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buf, len);
    }
}
