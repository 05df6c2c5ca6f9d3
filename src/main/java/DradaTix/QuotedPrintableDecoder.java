/*
 * Decodes quoted-printable bytes that may arrive in pieces. Each call puts the undecoded tail kept
 * in pending in front of the new bytes, decodes "=XY" hex escapes and drops "=\r\n" soft line
 * breaks. Any incomplete escape is kept for the next call.
 */
package DradaTix;

import java.io.ByteArrayOutputStream;

public class QuotedPrintableDecoder {
  byte[] pending = new byte[0];

  public byte[] decode(byte[] chunk, int offset, int length) {
    byte[] b = new byte[1];
    byte[] data = new byte[pending.length + length];

    System.arraycopy(pending, 0, data, 0, pending.length);
    System.arraycopy(chunk, offset, data, pending.length, length);

    ByteArrayOutputStream dst = new ByteArrayOutputStream();
    int i = 0;
    byte[] buffer = new byte[2];

    // i only moves past complete sequences; an incomplete tail is kept for the next call
    while (i < data.length) {
      int scanPos = i;
      byte current = data[scanPos++];

      if (current == '=') {
        if (scanPos >= data.length)
          break;

        byte digit = data[scanPos++];

        // After "==", a CRLF must come before the hex digit; anything else is a protocol error.
        if (digit == '=') {
          if (scanPos + 2 >= data.length)
            break;

          if (data[scanPos++] != '\r' || data[scanPos++] != '\n') {
            throw new DriverException(1, "Protocol error.");
          }

          digit = data[scanPos++];
        }

        buffer[0] = digit;

        if (scanPos >= data.length)
          break;

        buffer[1] = data[scanPos++];

        if (buffer[0] == '\r' && buffer[1] == '\n') {
          // soft line break, nothing to write
          i = scanPos;
          continue;
        }

        // Both characters must be hex digits in either case, or a protocol error is thrown.
        if ((buffer[0] < '0' || buffer[0] > '9') && (buffer[0] < 'A' || buffer[0] > 'F')
            && (buffer[0] < 'a' || buffer[0] > 'f')) {
          throw new DriverException(1, "Protocol error.");
        }

        if ((buffer[1] < '0' || buffer[1] > '9') && (buffer[1] < 'A' || buffer[1] > 'F')
            && (buffer[1] < 'a' || buffer[1] > 'f')) {
          throw new DriverException(1, "Protocol error.");
        }

        // "=4f" gives 4 and 15, so the byte 0x4F.
        byte i1 = (byte) (buffer[0] >= 'a' ? buffer[0] - 'a' + 10 : buffer[0] >= 'A' ? buffer[0] - 'A' + 10 : buffer[0] - '0');
        byte i2 = (byte) (buffer[1] >= 'a' ? buffer[1] - 'a' + 10 : buffer[1] >= 'A' ? buffer[1] - 'A' + 10 : buffer[1] - '0');
        byte bd = (byte) ((i1 << 4) & 0xF0);

        bd |= i2 & 0x0F;
        b[0] = bd;
        b[0] &= 0xFF;

        dst.write(b, 0, 1);
      } else {
        dst.write(current);
      }

      i = scanPos;
    }

    // "A=4" writes 'A' and keeps "=4"; a next call with "1" decodes "=41" to 0x41.
    pending = CodecUtil.subArray(data, i, data.length - i);

    return dst.toByteArray();
  }
}
