/*
 * Wraps one inner element in a context-specific constructed [0] tag (0xa0), both when encoding and
 * when parsing.
 */
package DradaTix;

/** A [0] EXPLICIT wrapper around a value. */
class ExplicitContent extends Asn1Element {
  Asn1Element value = new Asn1Element();

  ExplicitContent() {
    tag = 0xa0;
  }

  @Override
  void encode(DerWriter writer) {
    writer.begin(tag);
    value.encode(writer);
    writer.end();
  }

  @Override
  protected int readFrom(byte[] data, int offset) {
    // The inner value is parsed first, and the offset it returns marks where the wrapper ends.
    return finishRead(data, value.parse(data, offset));
  }
}
