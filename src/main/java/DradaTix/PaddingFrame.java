package DradaTix;

/** PADDING frame (RFC 9000 §19): the type byte only. */
class PaddingFrame extends ProtocolElement {
    public PaddingFrame() {
        type = 0;
    }

    @Override
    public void writeTo(PacketBuffer buffer) {
        buffer.writeVarInt(type);
    }
}
