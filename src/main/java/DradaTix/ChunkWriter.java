package DradaTix;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/** Cuts the bytes appended to it into chunks of the chunk size and hands each to the listener. */
class ChunkWriter {
    private final ChunkListener listener;
    private final Object lock;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private int chunkSize = Integer.MAX_VALUE;

    ChunkWriter(ChunkListener listener, Object lock) {
        this.listener = listener;
        this.lock = lock;
    }

    void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize > 0 ? chunkSize : Integer.MAX_VALUE;
    }

    void append(ByteBuffer bytes) {
        synchronized (lock) {
            while (bytes.hasRemaining()) {
                int n = Math.min(bytes.remaining(), chunkSize - pending.size());
                pending.write(bytes.array(), bytes.arrayOffset() + bytes.position(), n);
                bytes.position(bytes.position() + n);
                if (pending.size() == chunkSize)
                    flushChunk();
            }
        }
    }

    /** Hands what is pending to the listener as a (shorter) chunk. */
    void flushChunk() {
        synchronized (lock) {
            if (pending.size() > 0)
                listener.writeChunk(pending.toByteArray());
            pending.reset();
        }
    }
}
