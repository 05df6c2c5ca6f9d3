package DradaTix;

/** One result chunk at a URL: its size and rows as the service reported them, and its download state. */
class Chunk {
    String url;
    int index, rowCount, size, compressedSize, uncompressedSize;
    SnowflakeDateTime expiresAt;
    /** 0 waiting, 2 downloaded, 3 given up. */
    volatile int state;
    ChunkBuffer data;
    private volatile boolean released;

    Chunk(int index) {
        this.index = index;
    }

    boolean isActive() {
        return !released && state != 3;
    }

    boolean isUrlValid() {
        return expiresAt == null || expiresAt.getTimeMillis() > System.currentTimeMillis();
    }

    /** Its rows have been read: its data goes. */
    void release() {
        released = true;
        data = null;
    }
}
