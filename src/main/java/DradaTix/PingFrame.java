package DradaTix;

/** PING frame (RFC 9000 §19): the type byte only. */
class PingFrame extends ProtocolElement {
    public PingFrame() {
        type = 1;
    }

    @Override
    public void writeTo(PacketBuffer buffer) {
        buffer.writeVarInt(type);
    }
}
