package DradaTix;

/** An ORAddress, kept as its encoded contents. */
class X400Address {
  byte[] contents;

  void decode(DerReader input, int tag) {
    input.readTag();
    contents = input.readContents();
  }

  void encode(DerWriter output, int tag) {
    output.writeTagged(tag, contents);
  }
}
