/*
 * DER OBJECT IDENTIFIER (tag 6): DerReader.oid decodes the content to text, and writeOid encodes
 * it back.
 */
package DradaTix;

class Asn1Oid extends Asn1Element {
  String oid = "";

  Asn1Oid() {
    tag = 6;
  }

  @Override
  void encode(DerWriter writer) {
    writer.writeOid(tag, oid);
  }

  @Override
  protected int readFrom(byte[] data, int offset) {
    oid = DerReader.oid(content);
    return finishRead(data, offset);
  }
}
