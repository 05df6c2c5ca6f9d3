/*
 * Encodes and parses one X.509 extension as a DER SEQUENCE (tag 48) that holds the OID, an
 * optional critical flag and the value bytes.
 */
package DradaTix;

/** An X.509 Extension: extnID, critical (DEFAULT FALSE) and extnValue. */
class ExtensionItem extends Asn1Element implements Extension {
  String oid = "";
  boolean critical;
  byte[] value = Constants.EMPTY_BYTES;

  ExtensionItem() {
    tag = 48;
  }

  @Override
  void encode(DerWriter writer) {
    writer.begin(tag);
    writer.writeOid(6, oid);
    // Under DER, a DEFAULT FALSE BOOLEAN is left out, so critical is written as 0xFF only when it
    // is true.
    if (critical)
      writer.writeTagged(1, new byte[] {-1});
    writer.writeBytes(value);
    writer.end();
  }

  @Override
  protected int readFrom(byte[] data, int offset) {
    DerReader r = new DerReader(content);
    oid = r.readOid();
    // The flag is read only when the next tag is BOOLEAN (1); when it is absent, the extension is
    // not critical.
    critical = r.peekTag() == 1 && r.readBytes()[0] != 0;
    value = r.readBytes();
    return finishRead(data, offset);
  }
}
