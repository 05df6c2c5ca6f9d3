/*
 * An AlgorithmIdentifier as a DER SEQUENCE (tag 48) holding an OID and optional parameters that
 * default to NULL (tag 5). encode writes the parameters only while they are marked present.
 * readFrom marks them present only when a further element follows the OID.
 */
package DradaTix;

/** AlgorithmIdentifier: the algorithm's OID and its parameters (NULL unless set; absent when not present or null). */
class AlgorithmIdentifier extends Asn1Element {
  String oid = "";
  Asn1Element parameters = new Asn1Element();

  AlgorithmIdentifier() {
    tag = 48;
    parameters.tag = 5;
  }

  void decode(DerReader reader) {
    decode(reader.readElement());
  }

  @Override
  void encode(DerWriter writer) {
    writer.begin(tag);
    writer.writeOid(6, oid);
    if (parameters != null && parameters.isPresent())
      parameters.encode(writer);
    writer.end();
  }

  @Override
  protected int readFrom(byte[] data, int offset) {
    DerReader r = new DerReader(content);
    oid = r.readOid();
    // Recreates the parameters when a caller has set them to null, so setPresent never runs on
    // null.
    if (parameters == null)
      parameters = new Asn1Element();
    parameters.setPresent(r.hasNext());
    if (r.hasNext())
      parameters.decode(r.readElement());
    return finishRead(data, offset);
  }
}
