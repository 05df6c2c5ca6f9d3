/*
 * Frame carrying a stream-count limit as a variable-length integer; the constructor sets the
 * bidirectional type 0x12, and writeTo emits whatever type holds.
 */
package DradaTix;

/** MAX_STREAMS (0x12 bidirectional, 0x13 unidirectional) frame (RFC 9000 §19). */
class MaxStreamsFrame extends ProtocolElement {
    public long maximumStreams;

    public MaxStreamsFrame() {
        type = 0x12;
    }

    @Override
    public void readFrom(PacketBuffer buffer) {
        maximumStreams = buffer.readVarLong();
    }

    @Override
    public void writeTo(PacketBuffer buffer) {
        buffer.writeVarInt(type);
        buffer.writeVarInt(maximumStreams);
    }
}
