package DradaTix;

/** The cancel hook of a transfer: the request under way is attached while it runs. */
interface RequestListener {
    void attach(ChunkDownloadTask task);

    void detach();
}
