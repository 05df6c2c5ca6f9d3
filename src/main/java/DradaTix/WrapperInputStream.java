/*
 * Exposes a TempFileBuffer as an InputStream, forwarding single-byte and bulk reads straight to
 * the buffer's readByte and read methods.
 */
package DradaTix;

import java.io.IOException;
import java.io.InputStream;

class WrapperInputStream extends InputStream {
  private TempFileBuffer source = null;

  WrapperInputStream(TempFileBuffer theSource) {
    this.source = theSource;
  }

  @Override
  public int read() throws IOException {
    return source.readByte();
  }

  @Override
  public int read(byte[] b, int off, int len) {
    return source.read(b, off, len);
  }
}
