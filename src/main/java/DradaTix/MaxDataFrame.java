/*
 * Frame type 0x10 carrying one variable-length integer, the connection-wide data limit; writeTo
 * emits the type, then the value.
 */
package DradaTix;

/** MAX_DATA frame (RFC 9000 §19). */
class MaxDataFrame extends ProtocolElement {
    public long maximumData;

    public MaxDataFrame() {
        type = 0x10;
    }

    @Override
    public void readFrom(PacketBuffer buffer) {
        maximumData = buffer.readVarLong();
    }

    @Override
    public void writeTo(PacketBuffer buffer) {
        buffer.writeVarInt(type);
        buffer.writeVarInt(maximumData);
    }
}
