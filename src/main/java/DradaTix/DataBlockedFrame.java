/*
 * Reads and writes a DATA_BLOCKED frame carrying the maximumData limit as a variable-length
 * integer.
 */
package DradaTix;

/** DATA_BLOCKED frame (RFC 9000 §19). */
class DataBlockedFrame extends ProtocolElement {
    public long maximumData;

    public DataBlockedFrame() {
        type = 0x14;
    }

    @Override
    public void readFrom(PacketBuffer buffer) {
        maximumData = buffer.readVarLong();
    }

    @Override
    public void writeTo(PacketBuffer buffer) {
        // The type is written here, but readFrom does not read it, so the caller consumes the type
        // first.
        buffer.writeVarInt(type);
        buffer.writeVarInt(maximumData);
    }
}
