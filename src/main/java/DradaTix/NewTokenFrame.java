/*
 * Frame type 0x07 holding a token; readFrom reads a variable-length length, then that many bytes,
 * and writeTo emits the type and the token through writeLengthPrefixed.
 */
package DradaTix;

/** NEW_TOKEN frame (RFC 9000 §19.7): a length-prefixed token. */
class NewTokenFrame extends ProtocolElement {
    public byte[] token;

    public NewTokenFrame() {
        type = 0x07;
    }

    @Override
    public void readFrom(PacketBuffer buffer) {
        token = buffer.readBytes((int) buffer.readVarLong());
    }

    @Override
    public void writeTo(PacketBuffer buffer) {
        buffer.writeVarInt(type);
        buffer.writeLengthPrefixed(token);
    }
}
