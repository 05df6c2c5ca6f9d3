package DradaTix;

/** Hands the chunks of a result to the download workers, in order. */
class ChunkScheduler {
    private final Chunk[] chunks;
    private int next;

    ChunkScheduler(Chunk[] chunks) {
        this.chunks = chunks;
    }

    /** The index of the next chunk to download. */
    synchronized int getNextIndex() {
        return next;
    }

    /** The next chunk to download, or null when all are taken. */
    synchronized Chunk next() {
        return next < chunks.length ? chunks[next++] : null;
    }

    int getMinChunkSize() {
        int min = Integer.MAX_VALUE;
        for (Chunk c : chunks)
            min = Math.min(min, c.size);
        return min;
    }
}
