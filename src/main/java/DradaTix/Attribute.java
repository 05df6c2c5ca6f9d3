package DradaTix;

/** The extensions after a value of an EncodedValueList: a 2-byte length and the bytes. */
class Attribute {
  byte[] data = Constants.EMPTY_BYTES;

  void read(DataBuffer buffer) {
    data = buffer.readBytes(buffer.readNumber(2));
  }

  byte[] encode() {
    DataBuffer b = new DataBuffer();
    b.writeNumber(data.length, 2);
    b.writeBytes(data);
    return b.toBytes();
  }
}
