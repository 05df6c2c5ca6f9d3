package DradaTix;

/** One message of an Arrow stream: its header and where its body lies in the chunk. */
class RawBlock {
    private final BlockHeader header;
    private final int offset, length;

    RawBlock(BlockHeader header, int offset, int length) {
        this.header = header;
        this.offset = offset;
        this.length = length;
    }

    BlockHeader getHeader() { return header; }

    int getOffset() { return offset; }

    int getLength() { return length; }
}
