package DradaTix;

/** A run of consecutive packet numbers, start to end inclusive. */
class PacketRange {
    public long start;
    public long end;

    public PacketRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long length() {
        return end - start + 1;
    }
}
