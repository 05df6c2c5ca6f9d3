/*
 * Reads and writes a STREAM_DATA_BLOCKED frame as two variable-length integers, the stream id and
 * the data limit, after its type.
 */
package DradaTix;

/** STREAM_DATA_BLOCKED frame (RFC 9000 §19). */
class StreamDataBlockedFrame extends ProtocolElement {
    public long streamId;
    public long maximumData;

    public StreamDataBlockedFrame() {
        type = 0x15;
    }

    @Override
    public void readFrom(PacketBuffer buffer) {
        streamId = buffer.readVarLong();
        maximumData = buffer.readVarLong();
    }

    @Override
    public void writeTo(PacketBuffer buffer) {
        // The type is written first but not read back in readFrom, so the caller must already have
        // consumed it.
        buffer.writeVarInt(type);
        buffer.writeVarInt(streamId);
        buffer.writeVarInt(maximumData);
    }
}
