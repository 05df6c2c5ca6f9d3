/*
 * A ByteArrayOutputStream that can adopt an existing array as its contents; getBytes exposes the
 * internal buffer, of which only getLength bytes count.
 */
package DradaTix;

import java.io.ByteArrayOutputStream;

/** A growing byte buffer. */
class ByteBuffer2 extends ByteArrayOutputStream {
    ByteBuffer2() {
    }

    ByteBuffer2(byte[] data) {
        buf = data;
        count = data.length;
    }

    void append(byte[] data, int offset, int length) {
        write(data, offset, length);
    }

    byte[] getBytes() {
        return buf;
    }

    int getLength() {
        return count;
    }
}
