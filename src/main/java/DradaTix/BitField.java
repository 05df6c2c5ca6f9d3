/*
 * Holds one subpacket's type, critical flag and body. parse stores the raw body and defers decode
 * until ensureParsed runs, which toBytes calls before encode. readBits and writeBits move
 * big-endian integers of a given number of octets, and TextBuffer text stands for bytes, one char
 * per octet through ISO-8859-1.
 */
package DradaTix;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An OpenPGP signature subpacket (RFC 4880 5.2.3.1): type, critical flag and body. Subclasses read their
 * fields from the body in decode (readBits takes a number of octets) and write them in encode.
 */
abstract class BitField {
  protected int type;
  protected boolean critical;
  protected TextBuffer buffer = new TextBuffer();
  private byte[] body = Constants.EMPTY_BYTES;
  private int pos;
  private boolean parsed = true;

  protected void init(int type, boolean critical) {
    this.type = type;
    this.critical = critical;
  }

  protected abstract void encode(TextBuffer out) throws DriverException;

  protected abstract void decode() throws DriverException;

  /** Reads a subpacket: length, type, body. */
  void parse(byte[] b) {
    int n = b[0] & 0xff, h = 1;
    if (n == 255) {
      n = (b[1] & 0xff) << 24 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 8 | b[4] & 0xff;
      h = 5;
    } else if (n >= 192) {
      // Two-octet length: the octets 0xC0 0x10 give (0 << 8) + 16 + 192 = 208. The length counts
      // the type octet, so the body is n - 1 bytes.
      n = (n - 192 << 8) + (b[1] & 0xff) + 192;
      h = 2;
    }
    type = b[h] & 0x7f;
    critical = b[h] < 0;
    body = Arrays.copyOfRange(b, h + 1, h + n);
    pos = 0;
    parsed = false;
  }

  /** The encoded subpacket. */
  byte[] toBytes() {
    ensureParsed();
    TextBuffer out = new TextBuffer();
    encode(out);
    String b = out.getText();
    // The length written is the body plus one for the type octet; bodies of 190 chars or fewer use
    // one length octet, and longer ones use 255 followed by four octets.
    out = b.length() < 191 ? writeBits(new TextBuffer(), b.length() + 1, 1) : writeBits(writeBits(new TextBuffer(), 255, 1), b.length() + 1, 4);
    writeBits(out, type | (critical ? 0x80 : 0), 1).append(b);
    return out.getText().getBytes(StandardCharsets.ISO_8859_1);
  }

  protected void ensureParsed() {
    if (!parsed) {
      parsed = true;
      decode();
    }
  }

  protected int readBits(int octets) {
    int v = 0;
    while (octets-- > 0)
      v = v << 8 | body[pos++] & 0xff;
    return v;
  }

  protected TextBuffer writeBits(TextBuffer out, int v, int octets) {
    while (octets-- > 0)
      out.append((char) (v >>> 8 * octets & 0xff));
    return out;
  }

  @Override
  public String toString() {
    buffer.reset();
    buffer.append("\t\tSubpacket type " + type + (critical ? " (critical)" : ""));
    return buffer.toString();
  }
}
