package DradaTix;

import java.util.Arrays;

/**
 * A DER element: tag, contents and whether it is present. parse reads one element and hands its contents to
 * readFrom, where subclasses read their fields; encode writes the element.
 */
class Asn1Element {
  int tag;
  byte[] content = Constants.EMPTY_BYTES;
  boolean complete;
  private boolean present = true;
  private int end;

  void setTag(int tag) {
    this.tag = tag;
  }

  boolean isPresent() {
    return present;
  }

  void setPresent(boolean present) {
    this.present = present;
  }

  /** The tag at offset, -1 past this element's end. */
  int peekTag(byte[] data, int offset) {
    return offset < end && offset < data.length ? data[offset] & 0xff : -1;
  }

  /** Reads the element at offset; returns the offset after it (or offset, not complete, when data is short). */
  int parse(byte[] data, int offset) {
    int[] h = DerReader.header(data, offset);
    if (h[0] + h[1] > data.length)
      return offset;
    tag = data[offset] & 0xff;
    end = h[0] + h[1];
    content = Arrays.copyOfRange(data, h[0], end);
    return readFrom(data, h[0]);
  }

  protected int readFrom(byte[] data, int offset) {
    return finishRead(data, end);
  }

  protected int finishRead(byte[] data, int offset) {
    complete = true;
    return end;
  }

  void decode(byte[] data) {
    parse(data, 0);
  }

  void encode(DerWriter writer) {
    writer.writeTagged(tag, content);
  }
}
