/*
 * Reads the fields of a MySQL packet from a little-endian ByteBuffer. Each read checks the length
 * first through need, so a short packet raises EOFException rather than a buffer underflow.
 */
package DradaTix;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Reads a MySQL packet; integers are little-endian, reading past the end fails. */
class PacketReader {
    private final ByteBuffer in;

    public PacketReader(byte[] data) {
        in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Also rejects a negative count, such as one read from a corrupt length field.
     */
    private void need(int n) throws EOFException {
        if (n < 0 || in.remaining() < n)
            throw new EOFException("The packet ends before " + n + " more bytes");
    }

    public int readByte() throws IOException {
        need(1);
        return in.get() & 0xFF;
    }

    /**
     * Reads three unsigned bytes, least significant first; Java evaluates operands left to right,
     * so the first byte read becomes the low byte.
     */
    public int readInt3() throws IOException {
        return readByte() | readByte() << 8 | readByte() << 16;
    }

    public int readInt4() throws IOException {
        need(4);
        return in.getInt();
    }

    public byte[] readBytes(int n) throws IOException {
        need(n);
        byte[] b = new byte[n];
        in.get(b);
        return b;
    }

    public boolean hasRemaining() {
        return in.hasRemaining();
    }
}
