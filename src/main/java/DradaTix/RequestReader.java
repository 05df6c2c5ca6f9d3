/*
 * Reads values in order from one ByteBuffer over the request bytes, so each call moves a shared
 * position forward and callers must read in wire order.
 */
package DradaTix;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Reads SSH wire-format values (byte, boolean, uint32, string) from a request's bytes. */
class RequestReader {
    private final ByteBuffer in;

    public RequestReader(byte[] data) {
        in = ByteBuffer.wrap(data);
    }

    public byte readByte() {
        return in.get();
    }

    public boolean readBoolean() {
        return in.get() != 0;
    }

    public int readInt() {
        return in.getInt();
    }

    public String readString() {
        // The 4-byte big-endian prefix gives the number of UTF-8 bytes that follow it.
        byte[] s = new byte[in.getInt()];
        in.get(s);
        return new String(s, StandardCharsets.UTF_8);
    }
}
