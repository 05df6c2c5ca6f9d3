package DradaTix;

/**
 * ACK frame (RFC 9000 §19.3). ranges holds [start, end] pairs of acknowledged packet
 * numbers, the highest range first; type 3 also carries the three ECN counts.
 */
class AckFrame extends ProtocolElement {
    // Kept below this size so the frame fits a 1200-byte packet with its headers.
    static final int MAX_SIZE = 1000;

    public int ackDelay;
    public long[] ranges = new long[0];
    public long[] ecnCounts = new long[3];

    public AckFrame() {
        type = 2;
    }

    /**
     * The first pair is the highest range, so its end is the largest number; -1 when there are no
     * ranges.
     */
    public long getLargestAcknowledged() {
        return ranges.length > 0 ? ranges[1] : -1;
    }

    public boolean isAcknowledged(long packetNum) {
        for (int i = 0; i < ranges.length; i += 2)
            if (ranges[i] <= packetNum && packetNum <= ranges[i + 1])
                return true;
        return false;
    }

    // The delay in microseconds, scaled down by the ack_delay_exponent.
    public static long encodeDelay(long micros, int exponent) {
        return micros >> exponent;
    }

    // The number of leading ranges whose encoding stays within MAX_SIZE.
    public static int countRangesThatFit(long[] ranges, long ackDelay) {
        if (ranges.length == 0)
            return 0;
        int size = 3 + PacketBuffer.varIntSize(ranges[1]) + PacketBuffer.varIntSize(ackDelay)
                + PacketBuffer.varIntSize(ranges[1] - ranges[0]);
        int n = 1;
        for (; 2 * n < ranges.length; n++) {
            size += PacketBuffer.varIntSize(ranges[2 * n - 2] - ranges[2 * n + 1] - 2)
                    + PacketBuffer.varIntSize(ranges[2 * n + 1] - ranges[2 * n]);
            if (size > MAX_SIZE)
                break;
        }
        return n;
    }

    @Override
    public void readFrom(PacketBuffer buffer) {
        long end = buffer.readVarLong();
        ackDelay = (int) buffer.readVarLong();
        long count = buffer.readVarLong();
        // Each further range takes at least two one-byte varints, so a count above remaining/2
        // cannot be real; checking it first keeps a bogus count from sizing the array.
        if (count > buffer.remaining() / 2)
            throw new DriverException(-1, "ACK range count exceeds remaining data");
        ranges = new long[2 * (int) count + 2];
        long start = end - buffer.readVarLong();
        for (int i = 0; i < ranges.length; i += 2) {
            if (i > 0) {
                // Gaps and lengths are stored minus one, so the next end is start - gap - 2 and
                // the next start is end - length.
                end = start - buffer.readVarLong() - 2;
                start = end - buffer.readVarLong();
            }
            ranges[i] = start;
            ranges[i + 1] = end;
        }
        if (type == 3)
            for (int i = 0; i < 3; i++)
                ecnCounts[i] = buffer.readVarLong();
    }

    @Override
    public void writeTo(PacketBuffer buffer) {
        buffer.writeVarInt(type);
        buffer.writeVarInt(ranges[1]);
        buffer.writeVarInt(ackDelay);
        // The count on the wire leaves out the first range, so two pairs write 1.
        buffer.writeVarInt(ranges.length / 2 - 1);
        buffer.writeVarInt(ranges[1] - ranges[0]);
        for (int i = 2; i < ranges.length; i += 2) {
            // Gap and length as in readFrom: for [10, 12, 5, 7] this writes gap 10 - 7 - 2 = 1 and
            // length 7 - 5 = 2.
            buffer.writeVarInt(ranges[i - 2] - ranges[i + 1] - 2);
            buffer.writeVarInt(ranges[i + 1] - ranges[i]);
        }
        if (type == 3)
            for (long count : ecnCounts)
                buffer.writeVarInt(count);
    }
}
