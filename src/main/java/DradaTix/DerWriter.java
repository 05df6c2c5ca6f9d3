package DradaTix;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Builds DER: elements are appended, then wrapped in a tag and length (wrap wraps all, begin/end a part). A
 * constructed element that holds an open (indefinite-length) element is written open itself (BER), so that
 * streamed content can follow its header.
 */
class DerWriter {
  private byte[] buf = new byte[256];
  private int size;
  private final ArrayDeque<int[]> begun = new ArrayDeque<>();

  void write(byte[] b) {
    if (size + b.length > buf.length)
      buf = Arrays.copyOf(buf, Math.max(2 * buf.length, size + b.length));
    System.arraycopy(b, 0, buf, size, b.length);
    size += b.length;
  }

  void wrap(int tag) {
    wrap(tag, 0);
  }

  void begin(int tag) {
    begun.push(new int[] {tag, size});
  }

  void end() {
    int[] b = begun.pop();
    wrap(b[0], b[1]);
  }

  private void wrap(int tag, int from) {
    byte[] body = Arrays.copyOfRange(buf, from, size);
    boolean open = open(body, 0) >= 0;
    size = from;
    write(header(tag, open ? -1 : body.length));
    write(body);
    if (open)
      write(new byte[2]);
  }

  void writeTagged(int tag, byte[] content) {
    write(header(tag, content.length));
    write(content);
  }

  /** An OCTET STRING. */
  void writeBytes(byte[] b) {
    writeTagged(4, b);
  }

  void writeInt(int v) {
    writeTagged(2, BigInteger.valueOf(v).toByteArray());
  }

  void writeOid(int tag, String oid) {
    try {
      byte[] e = new ASN1ObjectIdentifier(oid).getEncoded();
      writeTagged(tag, Arrays.copyOfRange(e, 2, e.length));
    } catch (IOException e) {
      throw new DriverException(e);
    }
  }

  byte[] toByteArray() {
    return Arrays.copyOf(buf, size);
  }

  /** Tag and length; a negative length opens an indefinite-length element. */
  static byte[] header(int tag, int len) {
    if (len < 0)
      return new byte[] {(byte) tag, (byte) 0x80};
    int n = len < 128 ? 0 : (39 - Integer.numberOfLeadingZeros(len)) / 8;
    byte[] h = new byte[n + 2];
    h[0] = (byte) tag;
    h[1] = (byte) (n == 0 ? len : 0x80 | n);
    for (int i = 0; i < n; i++)
      h[n + 1 - i] = (byte) (len >>> 8 * i);
    return h;
  }

  /** Offset of the first open element among the elements from p up to an end-of-contents, or -1. */
  static int open(byte[] b, int p) {
    for (; p < b.length && b[p] != 0; p = DerReader.next(b, p))
      if (b[p + 1] == (byte) 0x80)
        return p;
    return -1;
  }

  /** Where streamed content goes: after the headers of the open elements that lead into it (0: none). */
  static int streamPoint(byte[] b) {
    int p = 0;
    for (int q; (q = open(b, p)) >= 0;)
      p = q + 2;
    return p;
  }
}
