/*
 * Reads and writes a CRYPTO frame's offset and data, each prefixed by a variable-length integer.
 */
package DradaTix;

/** CRYPTO frame (RFC 9000 §19.6): offset, length and handshake data. */
class CryptoFrame extends ProtocolElement {
    public long offset;
    public byte[] data;

    public CryptoFrame() {
        type = 0x06;
    }

    @Override
    public void readFrom(PacketBuffer buffer) {
        offset = buffer.readVarLong();
        // The length is read first and narrowed to int, then that many bytes are read.
        data = buffer.readBytes((int) buffer.readVarLong());
    }

    @Override
    public void writeTo(PacketBuffer buffer) {
        // The type is written here, but readFrom does not read it, so the caller must consume the
        // type byte before calling readFrom.
        buffer.writeVarInt(type);
        buffer.writeVarInt(offset);
        buffer.writeLengthPrefixed(data);
    }
}
