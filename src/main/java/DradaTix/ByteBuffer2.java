package DradaTix;

import java.io.ByteArrayOutputStream;

/** A growing byte buffer. */
class ByteBuffer2 extends ByteArrayOutputStream {
    void append(byte[] data, int offset, int length) {
        write(data, offset, length);
    }
}
