package DradaTix;

import java.nio.charset.StandardCharsets;

/**
 * CONNECTION_CLOSE frame (RFC 9000 §19.19): 0x1c closes on a QUIC error and names
 * the frame type that caused it, 0x1d closes on an application error.
 */
class ConnectionCloseFrame extends ProtocolElement {
    public long errorCode;
    public long frameType;
    public String reasonPhrase = "";

    public ConnectionCloseFrame(int type) {
        this.type = type;
    }

    @Override
    public void readFrom(PacketBuffer buffer) {
        errorCode = buffer.readVarLong();
        if (type == 0x1c)
            frameType = buffer.readVarLong();
        reasonPhrase = new String(buffer.readBytes((int) buffer.readVarLong()), StandardCharsets.UTF_8);
    }

    @Override
    public void writeTo(PacketBuffer buffer) {
        buffer.writeVarInt(type);
        buffer.writeVarInt(errorCode);
        if (type == 0x1c)
            buffer.writeVarInt(frameType);
        buffer.writeLengthPrefixed(reasonPhrase.getBytes(StandardCharsets.UTF_8));
    }
}
