/*
 * Reads advance pos through the window [offset, offset+length) of a fixed array. Writes go to a
 * separate growable stream, so the read side and the write side never affect each other; toBytes
 * returns only what was written. The no-argument form reads nothing and is used for building
 * output.
 */
package DradaTix;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** Big-endian numbers and bytes, TLS style: header lengths take 1 byte, value lengths 3 (uint24). */
class DataBuffer {
  private final byte[] data;
  private int pos;
  private final int end;
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  DataBuffer() {
    this(Constants.EMPTY_BYTES);
  }

  DataBuffer(byte[] data) {
    this(data, 0, data.length);
  }

  DataBuffer(byte[] data, int offset, int length) {
    this.data = data;
    pos = offset;
    end = offset + length;
  }

  int readHeaderLength() {
    return readNumber(1);
  }

  int readLength() {
    return readNumber(3);
  }

  int readNumber(int size) {
    // Big-endian: the bytes 01 02 03 give 0x010203, which is 66051.
    int v = 0;
    for (byte b : readBytes(size))
      v = v << 8 | b & 0xff;
    return v;
  }

  byte[] readBytes(int n) {
    // The check comes before pos moves, so a short read throws and leaves the position unchanged;
    // each read returns a fresh copy.
    if (n > end - pos)
      throw new DriverException(446, "Data too short.");
    pos += n;
    return Arrays.copyOfRange(data, pos - n, pos);
  }

  int position() {
    return pos;
  }

  int remaining() {
    return end - pos;
  }

  void writeHeaderLength(int n) {
    writeNumber(n, 1);
  }

  void writeLength(int n) {
    writeNumber(n, 3);
  }

  void writeNumber(int v, int size) {
    // Writes the most significant byte first, and write keeps the low 8 bits of each. For example,
    // 0x010203 with size 3 gives 01 02 03; bits above size bytes are dropped.
    while (size-- > 0)
      out.write(v >>> 8 * size);
  }

  void writeBytes(byte[] b) {
    out.writeBytes(b);
  }

  int size() {
    return out.size();
  }

  byte[] toBytes() {
    return out.toByteArray();
  }
}
