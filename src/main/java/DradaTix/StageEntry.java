package DradaTix;

/** A piece of data to upload to a stage, and its name there. */
class StageEntry {
    final String path;
    final ByteBuffer2 content;

    StageEntry(String path, ByteBuffer2 content) {
        this.path = path;
        this.content = content;
    }
}
