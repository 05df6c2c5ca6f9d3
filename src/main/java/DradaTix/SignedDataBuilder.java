package DradaTix;

/**
 * ContentInfo (and EncapsulatedContentInfo): the content type and the [0] EXPLICIT content. encode() gives the
 * BER ContentInfo split where streamed content goes.
 */
class SignedDataBuilder extends Asn1Element {
  Asn1Oid contentType = new Asn1Oid();
  ExplicitContent content = new ExplicitContent();

  SignedDataBuilder() {
    tag = 48;
  }

  SignedDataBuilder(ContentData data) {
    this();
    content.value = data;
  }

  @Override
  void encode(DerWriter writer) {
    writer.begin(tag);
    contentType.encode(writer);
    if (content.isPresent())
      content.encode(writer);
    writer.end();
  }

  @Override
  protected int readFrom(byte[] data, int offset) {
    offset = contentType.parse(data, offset);
    content.setPresent(peekTag(data, offset) == 0xa0);
    if (content.isPresent())
      offset = content.parse(data, offset);
    return finishRead(data, offset);
  }

  /** The ContentInfo with open lengths; the header ends where the streamed content goes (after [0] when none). */
  SignResult encode() {
    DerWriter w = new DerWriter();
    content.value.encode(w);
    byte[] inner = w.toByteArray();
    w = new DerWriter();
    w.write(new byte[] {0x30, (byte) 0x80});
    contentType.encode(w);
    w.write(new byte[] {(byte) 0xa0, (byte) 0x80});
    int header = w.toByteArray().length + DerWriter.streamPoint(inner);
    w.write(inner);
    w.write(new byte[4]);
    return new SignResult(w.toByteArray(), header);
  }
}
