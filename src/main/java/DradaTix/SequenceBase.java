package DradaTix;

import java.util.Vector;

/** SEQUENCE OF or SET OF (the default tag): its items in order; createElement makes the items parse reads. */
class SequenceBase extends Asn1Element {
  Vector<Asn1Element> items = new Vector<>();

  SequenceBase() {
    // 49 is 0x31, the DER tag for a constructed SET.
    tag = 49;
  }

  void add(Asn1Element item) {
    items.add(item);
  }

  @Override
  void encode(DerWriter writer) {
    // Items are written in the order they are held; no sorting happens here.
    writer.begin(tag);
    for (Asn1Element e : items)
      e.encode(writer);
    writer.end();
  }

  @Override
  protected int readFrom(byte[] data, int offset) {
    // Items already held are dropped, so the same object can be read again.
    items.clear();
    // Elements are read until peekTag gives a value that is not positive.
    while (peekTag(data, offset) > 0) {
      Asn1Element e = createElement();
      offset = e.parse(data, offset);
      items.add(e);
    }
    return finishRead(data, offset);
  }

  /**
   * Subclasses override this to make typed items; here each item is a plain Asn1Element.
   */
  protected Asn1Element createElement() {
    return new Asn1Element();
  }
}
