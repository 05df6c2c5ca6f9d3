/*
 * Models a frame of type 0x1b carrying eight payload bytes: writeTo emits the type as a varint
 * before them, while readFrom reads only the payload.
 */
package DradaTix;

class PathResponseFrame extends ProtocolElement { 
  public byte[] payload;
  
  public PathResponseFrame() {
      type = 0x1b;
  }
  
  @Override
  public void readFrom(PacketBuffer in) {
      payload = in.readBytes(8);
  }

  @Override
  public void writeTo(PacketBuffer out) {
      out.writeVarInt(0x1b);
      out.writeBytes(payload);
  }
  
  @Override
  public String toString() {
      return "PATH_RESPONSE: (Data: " + StringUtils.toHex(payload, false) + ")";
  }
}
