/*
 * Holds three frame fields and moves them to and from a PacketBuffer as variable-length integers,
 * in the order stream ID, error code, final size.
 */
package DradaTix;

/** RESET_STREAM frame (RFC 9000 §19). */
class ResetStreamFrame extends ProtocolElement {
    public long streamId;
    public long errorCode;
    public long finalSize;

    public ResetStreamFrame() {
        type = 0x04;
    }

    @Override
    public void readFrom(PacketBuffer buffer) {
        // readFrom reads no type value, unlike writeTo, which writes the type before the fields.
        streamId = buffer.readVarLong();
        errorCode = buffer.readVarLong();
        finalSize = buffer.readVarLong();
    }

    @Override
    public void writeTo(PacketBuffer buffer) {
        buffer.writeVarInt(type);
        buffer.writeVarInt(streamId);
        buffer.writeVarInt(errorCode);
        buffer.writeVarInt(finalSize);
    }
}
