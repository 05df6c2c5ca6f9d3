package DradaTix;

/** Content streamed later: an open OCTET STRING whose chunks are written between header and trailer. */
class NullContent extends ContentData {
  @Override
  void encode(DerWriter writer) {
    writer.write(new byte[] {0x24, (byte) 0x80, 0, 0});
  }
}
