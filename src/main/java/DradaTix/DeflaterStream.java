package DradaTix;

import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/** Raw deflate (no zlib header) whose flush() is a sync flush, ending the output in 00 00 FF FF. */
class DeflaterStream extends DeflaterOutputStream {
  DeflaterStream(OutputStream out) {
    super(out, new Deflater(Deflater.DEFAULT_COMPRESSION, true), true);
  }
}
