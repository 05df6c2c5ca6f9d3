package DradaTix;

/**
 * An MQTT control packet: the fixed header (type, DUP/QoS/RETAIN flags, remaining
 * length) and the body after it, which subclasses write and read.
 */
abstract class PacketBase extends PropertyWriter {
    private final int type;
    private int flags;
    private int packetId;
    private int remainingLength = -1;

    protected PacketBase(int type) {
        this.type = type;
    }

    // Parses the fixed header; the body is then read from its start.
    protected PacketBase(byte[] data) {
        PropertyWriter in = new PropertyWriter();
        in.writeBytes(data);
        int b = in.readByte();
        type = b >> 4;
        flags = b & 0x0f;
        remainingLength = in.readVarInt();
        writeBytes(in.readBytes(Math.min(remainingLength, data.length - in.getPosition())));
    }

    public int getQos() {
        return (flags >> 1) & 3;
    }

    public void setQos(int qos) {
        flags = (flags & ~6) | (qos << 1);
    }

    public void setDup(boolean dup) {
        flags = dup ? flags | 8 : flags & ~8;
    }

    public void setRetain(boolean retain) {
        flags = retain ? flags | 1 : flags & ~1;
    }

    public void setPacketId(int id) {
        packetId = id;
    }

    // The body length, or -1 before the packet is encoded.
    public int getRemainingLength() {
        return remainingLength;
    }

    // QoS 3 is malformed, and DUP must be clear at QoS 0 (MQTT 5.0 §3.3.1).
    protected boolean checkValid() {
        return getQos() < 3 && (getQos() > 0 || (flags & 8) == 0);
    }

    // True once the whole body is here.
    protected boolean checkCompleted() {
        return remainingLength == size();
    }

    public byte[] encode() {
        remainingLength = size();
        PropertyWriter out = new PropertyWriter();
        out.writeByte((type << 4) | flags);
        out.writeVarInt(remainingLength);
        out.writeBytes(toByteArray());
        return out.toByteArray();
    }
}
