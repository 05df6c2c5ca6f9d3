/*
 * Reads one tagged value: tag 0x80 keeps the raw content bytes, and any other tag reads a nested
 * ConstructedValue, so each read sets only one field.
 */
package DradaTix;

class TaggedValue {

  public ConstructedValue constructed;
  public byte[] rawBytes;

  public TaggedValue() {
    this.constructed = null;
    this.rawBytes = null;
  }

  public void read(DerReader reader) {
    if (reader.readTag() == 0x80) {
      // raw contents
      this.rawBytes = reader.readContents();
    } else {
      // constructed
      constructed = new ConstructedValue();
      constructed.read(reader);
    }
  }
}
