package DradaTix;

import java.util.Arrays;

/** The bytes of one downloaded chunk, in a buffer taken from (and given back to) a DownloadContext. */
class ChunkBuffer {
    private final DownloadContext context;
    private byte[] bytes;
    private int size;

    ChunkBuffer(DownloadContext context, byte[] bytes) {
        this.context = context;
        this.bytes = bytes;
    }

    void write(byte[] data, int offset, int length) {
        if (size + length > bytes.length)
            bytes = Arrays.copyOf(bytes, Math.max(size + length, bytes.length * 2));
        System.arraycopy(data, offset, bytes, size, length);
        size += length;
    }

    void setSize(int size) {
        this.size = size;
    }

    int size() {
        return size;
    }

    byte[] getBytes() {
        return bytes;
    }

    /** The memory this buffer holds. */
    int getCachedSize() {
        return bytes.length;
    }

    /** Gives the buffer back for another chunk. */
    void clear() {
        size = 0;
        if (context != null)
            context.recycle(bytes);
    }
}
