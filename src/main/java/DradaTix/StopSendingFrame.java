/*
 * Reads and writes a STOP_SENDING frame as two variable-length integers, the stream id and the
 * error code, after its type.
 */
package DradaTix;

/** STOP_SENDING frame (RFC 9000 §19). */
class StopSendingFrame extends ProtocolElement {
    public long streamId;
    public long errorCode;

    public StopSendingFrame() {
        type = 0x05;
    }

    @Override
    public void readFrom(PacketBuffer buffer) {
        streamId = buffer.readVarLong();
        errorCode = buffer.readVarLong();
    }

    @Override
    public void writeTo(PacketBuffer buffer) {
        // The type goes first, but readFrom starts at the stream id, so the caller must already
        // have read the type.
        buffer.writeVarInt(type);
        buffer.writeVarInt(streamId);
        buffer.writeVarInt(errorCode);
    }
}
