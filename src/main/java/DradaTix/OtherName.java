/*
 * Reads and writes an OtherName as a DER structure under the caller's tag: an object identifier,
 * then a [0] explicit tag (0xa0) wrapping the value, which stays as raw element bytes. Each enter
 * or begin is closed by a leave or end, innermost first.
 */
package DradaTix;

/** OtherName: a type-id and its [0] EXPLICIT value (kept encoded). */
class OtherName {
  String typeId;
  byte[] value;

  void decode(DerReader input, int tag) {
    input.enter(tag);
    typeId = input.readOid();
    input.enter(0xa0);
    value = input.readElement();
    input.leave();
    input.leave();
  }

  void encode(DerWriter output, int tag) {
    output.begin(tag);
    output.writeOid(6, typeId);
    output.begin(0xa0);
    output.write(value);
    output.end();
    output.end();
  }
}
