/*
 * Holds one connection-ID frame and converts it to and from a PacketBuffer. readFrom expects the
 * type code to have been consumed already, while writeTo emits it first.
 */
package DradaTix;

/**
 * NEW_CONNECTION_ID frame (type 24): sequence number, retire-prior-to value,
 * connection ID and a 16-byte reset token.
 */
class NewConnectionIdFrame extends ProtocolElement
{
  public long   seqNum;
  public long   retirePriorTo;
  public byte[] connId;
  public byte[] resetToken;

  public NewConnectionIdFrame()
  {
    type = 24;
  }

  @Override
  public void readFrom(PacketBuffer buffer)
  {
    seqNum = buffer.readVarLong();
    retirePriorTo = buffer.readVarLong();
    // The connection ID length is a single unsigned byte, masked so that values 128 to 255 do not
    // turn negative.
    int len = buffer.readByte() & 0xff;
    connId = buffer.readBytes(len);
    resetToken = buffer.readBytes(16);
  }

  @Override
  public void writeTo(PacketBuffer buffer)
  {
    buffer.writeVarInt(24);
    buffer.writeVarInt(seqNum);
    buffer.writeVarInt(retirePriorTo);
    buffer.writeVarInt(connId.length);
    buffer.writeBytes(connId);
    buffer.writeBytes(resetToken);

  }

  @Override
  public String toString()
  {
    return "NEW_CONN_ID: (SeqNum: " + seqNum + ", RetirePriorTo: " + retirePriorTo + ", ConnId: " + StringUtils.toHex(connId, false) + ")";
  }

}
