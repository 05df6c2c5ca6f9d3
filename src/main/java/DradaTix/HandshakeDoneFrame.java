package DradaTix;

/** HANDSHAKE_DONE frame (RFC 9000 §19): the type byte only. */
class HandshakeDoneFrame extends ProtocolElement {
    public HandshakeDoneFrame() {
        type = 0x1e;
    }

    @Override
    public void writeTo(PacketBuffer buffer) {
        buffer.writeVarInt(type);
    }
}
