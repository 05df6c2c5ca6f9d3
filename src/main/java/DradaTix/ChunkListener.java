package DradaTix;

/** Receives what a ChunkWriter writes: whole chunks, plus notices of blocks and events. */
interface ChunkListener {
    void onBlock(byte[] block);

    void writeChunk(byte[] data);

    void onEvent(int eventId, String eventName);
}
