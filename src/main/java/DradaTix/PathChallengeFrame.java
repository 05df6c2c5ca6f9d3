/*
 * Holds an eight-byte path challenge payload for frame type 26: readFrom takes exactly eight
 * bytes, and writeTo emits the type as a varint, then the stored bytes.
 */
package DradaTix;

class PathChallengeFrame extends ProtocolElement {

    public byte[] challengeData;

    public PathChallengeFrame() {
        this.type = 0x1a; // 26
    }

    @Override
    public void readFrom(PacketBuffer stream) {
        this.challengeData = stream.readBytes(8);
    }

    @Override
    public void writeTo(PacketBuffer stream) {
        stream.writeVarInt(26);
        stream.writeBytes(this.challengeData);
    }

    @Override
    public String toString(){
        return "PATH_CHALLENGE: (Data: " + StringUtils.toHex(this.challengeData, false) + ")";
    }
}
