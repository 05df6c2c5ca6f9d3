/*
 * Buffers bytes in a temporary file. Writes always append at the file's end, while reads advance a
 * separate position from the front, so bytes come back in the order written. The file is marked
 * for deletion when the JVM exits.
 */
package DradaTix;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

/**
 * Bytes kept in a temporary file, written at the end and read from the front.
 */
class TempFileBuffer {
  private final RandomAccessFile file;
  private long readPos;

  TempFileBuffer() throws IOException {
    File f = File.createTempFile("buffer", ".tmp");
    f.deleteOnExit();
    file = new RandomAccessFile(f, "rw");
  }

  void write(byte[] b) throws IOException {
    file.seek(file.length());
    file.write(b);
  }

  int readByte() throws IOException {
    file.seek(readPos);
    int c = file.read();
    // The read position moves only when a byte was read; the -1 returned at the end leaves it in
    // place.
    if (c >= 0) readPos++;
    return c;
  }

  int read(byte[] b, int off, int len) {
    try {
      file.seek(readPos);
      int n = file.read(b, off, len);
      if (n > 0) readPos += n;
      return n;
    } catch (IOException e) {
      // The IOException is rethrown unchecked because this method declares none.
      throw new UncheckedIOException(e);
    }
  }
}
