/*
 * Reads and writes a streams-blocked frame as its type followed by the stream limit, both
 * variable-length integers.
 */
package DradaTix;

/** STREAMS_BLOCKED (0x16 bidirectional, 0x17 unidirectional) frame (RFC 9000 §19). */
class StreamsBlockedFrame extends ProtocolElement {
    public long maximumStreams;

    public StreamsBlockedFrame() {
        type = 0x16;
    }

    @Override
    public void readFrom(PacketBuffer buffer) {
        maximumStreams = buffer.readVarLong();
    }

    @Override
    public void writeTo(PacketBuffer buffer) {
        // readFrom reads only the limit, so the caller must already have read the type.
        buffer.writeVarInt(type);
        buffer.writeVarInt(maximumStreams);
    }
}
