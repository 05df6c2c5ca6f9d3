package DradaTix;

/** A constructed value: its contents, read after its tag. */
class ConstructedValue {
  byte[] contents;

  void read(DerReader reader) {
    contents = reader.readContents();
  }

  /** Reads the tag, then the contents. */
  void decode(DerReader input, int tag) {
    input.readTag();
    read(input);
  }

  /** Writes the contents under the tag. */
  void encode(DerWriter output, int tag) {
    output.writeTagged(tag, contents);
  }
}
