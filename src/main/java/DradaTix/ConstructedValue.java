package DradaTix;

/** A constructed value: its contents, read after its tag. */
class ConstructedValue {
  byte[] contents;

  void read(DerReader reader) {
    contents = reader.readContents();
  }
}
