package DradaTix;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/** Reads DER elements one after the other, entering and leaving constructed ones. */
class DerReader {
  private final byte[] data;
  private int pos, end;
  private final ArrayDeque<Integer> ends = new ArrayDeque<>();

  DerReader(byte[] data) {
    this.data = data;
    end = data.length;
  }

  int peekTag() {
    return pos < end ? data[pos] & 0xff : -1;
  }

  int readTag() {
    return data[pos++] & 0xff;
  }

  /** Length and contents of the element whose tag was just read. */
  byte[] readContents() {
    int[] h = header(data, pos - 1);
    pos = h[0] + h[1];
    return Arrays.copyOfRange(data, h[0], pos);
  }

  void enter(int tag) {
    if (peekTag() != tag)
      throw new DriverException(446, "Tag " + tag + " expected, found " + peekTag());
    int[] h = header(data, pos);
    ends.push(end);
    pos = h[0];
    end = h[0] + h[1];
  }

  void leave() {
    pos = end;
    end = ends.pop();
  }

  boolean hasNext() {
    return pos < end;
  }

  /** The contents of the next element (an OCTET STRING or any primitive). */
  byte[] readBytes() {
    readTag();
    return readContents();
  }

  String readString() {
    return StringUtils.fromBytes(readBytes());
  }

  int readInt() {
    return new BigInteger(readBytes()).intValue();
  }

  String readOid() {
    return oid(readBytes());
  }

  /** The next element with its tag and length. */
  byte[] readElement() {
    int start = pos;
    readBytes();
    return Arrays.copyOfRange(data, start, pos);
  }

  static String oid(byte[] contents) {
    return ASN1ObjectIdentifier.fromContents(contents).getId();
  }

  /** {contents offset, length} of the definite-length element at off. */
  static int[] header(byte[] d, int off) {
    int n = d[off + 1] & 0xff, p = off + 2, len = n;
    if (n == 0x80)
      throw new DriverException(446, "Indefinite length is not read.");
    if (n > 0x80)
      for (len = 0, n -= 0x80; n > 0; n--)
        len = len << 8 | d[p++] & 0xff;
    return new int[] {p, len};
  }

  static int next(byte[] d, int off) {
    int[] h = header(d, off);
    return h[0] + h[1];
  }
}
