package DradaTix;

/** A download worker: takes the next chunk, waits while enough is buffered, and downloads it. */
class ChunkFetchTask implements PoolListener.PoolTask {
    private final int id;
    private final AbstractChunkedResult owner;
    private final ChunkScheduler scheduler;
    private int chunkIndex = -1;

    ChunkFetchTask(int id, AbstractChunkedResult owner, ChunkScheduler scheduler) {
        this.id = id;
        this.owner = owner;
        this.scheduler = scheduler;
    }

    String getName() {
        return "Worker#" + id;
    }

    int getChunkIndex() {
        return chunkIndex;
    }

    @Override
    public void run() throws Exception {
        // Throttles before taking a chunk, and stops when the owner closes or no chunk is left.
        while (!owner.closed) {
            owner.throttleDownloads();
            Chunk chunk = scheduler.next();
            if (chunk == null)
                return;
            chunkIndex = chunk.index;
            // The URL is refreshed just before the download that uses it.
            owner.refreshChunkUrl(chunk);
            ChunkDownloader downloader = owner.createChunkDownloader(chunk);
            downloader.download();
            owner.addCachedBytes(downloader.getBuffer().getCachedSize());
        }
    }
}
