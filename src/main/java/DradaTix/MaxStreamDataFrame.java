/*
 * Frame type 0x11 carrying a stream id and that stream's data limit, both variable-length
 * integers; readFrom consumes them in the same order writeTo emits them.
 */
package DradaTix;

/** MAX_STREAM_DATA frame (RFC 9000 §19). */
class MaxStreamDataFrame extends ProtocolElement {
    public long streamId;
    public long maximumData;

    public MaxStreamDataFrame() {
        type = 0x11;
    }

    @Override
    public void readFrom(PacketBuffer buffer) {
        streamId = buffer.readVarLong();
        maximumData = buffer.readVarLong();
    }

    @Override
    public void writeTo(PacketBuffer buffer) {
        buffer.writeVarInt(type);
        buffer.writeVarInt(streamId);
        buffer.writeVarInt(maximumData);
    }
}
