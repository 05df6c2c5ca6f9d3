/*
 * Protocol element of type 0x19 that carries one sequence number encoded as a variable-length
 * integer.
 */
package DradaTix;

/**
 * 丢弃连接号包。
 */
class RetireConnectionIdPacket extends ProtocolElement
{
  /**
   * 要丢弃的连接号。
   */
  public long seqNum;

  /**
   * 设置包类型。
   */
  public RetireConnectionIdPacket()
  {
    this.type = 0x19;
  }

  /**
   * 从数据包中读取数据。
   * 
   * @param reader 数据包缓存阅读器。
   */
  @Override
  public void readFrom(PacketBuffer reader)
  {
    this.seqNum = reader.readVarLong();
  }

  /**
   * 将有效负载数据写入给定的数据包缓冲区。
   * 
   * @param writer 数据包缓冲区。
   */
  @Override
  public void writeTo(PacketBuffer writer)
  {
    // The type code is written before the number, but readFrom reads only the number, so the
    // reader must already be past the type.
    writer.writeVarInt(0x19);
    writer.writeVarInt(this.seqNum);
  }

  /**
   * 转换成字符串描述。
   */
  @Override
  public String toString()
  {
    return "RETIRE_CONN_ID: (PkNum: " + this.seqNum + ")";
  }
}
