package DradaTix;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.zip.GZIPOutputStream;

/** Rows of CSV written into gzip chunks of about partLimit bytes each, to be uploaded to a stage. */
class UploadWriter {
    private final int partLimit;
    private final ArrayDeque<ByteBuffer2> chunks = new ArrayDeque<>();
    private ByteBuffer2 chunk;
    private GZIPOutputStream out;
    private long written;

    UploadWriter(int partLimit, RequestConfig props) {
        this.partLimit = partLimit;
    }

    /** Writes bytes; at the end of a row, a chunk that reached the part limit is closed. */
    void write(byte[] data, boolean endOfRow) throws IOException {
        if (out == null) {
            chunk = new ByteBuffer2();
            out = new GZIPOutputStream(chunk);
            written = 0;
        }
        out.write(data);
        written += data.length;
        if (endOfRow && partLimit > 0 && written >= partLimit)
            prepare();
    }

    /** Closes the chunk being written. */
    void prepare() throws IOException {
        if (out != null) {
            out.close();
            chunks.add(chunk);
            out = null;
        }
    }

    /** The next closed chunk, or null. */
    ByteBuffer2 nextChunk() {
        return chunks.poll();
    }

    /** Drops what is not uploaded yet. */
    void abort() {
        chunks.clear();
        out = null;
    }

    void close() {
        abort();
    }
}
