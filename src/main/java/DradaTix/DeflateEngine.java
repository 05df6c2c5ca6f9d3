package DradaTix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * LZMA encoder (org.tukaani.xz) with the dictionary size and nice match length given; writes raw LZMA
 * with an end marker, and writeResult() the 5 coder property bytes (as 7-Zip stores them).
 */
class DeflateEngine {
  private final LZMA2Options options = new LZMA2Options();
  private int dictSize = options.getDictSize(), niceLen = options.getNiceLen();

  void setBufferSize(int dictSize) {
    this.dictSize = dictSize;
  }

  void setDepth(int niceLen) {
    this.niceLen = niceLen;
  }

  /** Compresses the input from position start up to finish (-1: its end). */
  void process(InputStream in, OutputStream out, long start, long finish, Object progress) throws IOException {
    options.setDictSize(dictSize);
    options.setNiceLen(niceLen);
    in.skipNBytes(start);
    LZMAOutputStream lzma = new LZMAOutputStream(out, options, true);
    byte[] b = new byte[65536];
    for (long pos = start, n; finish < 0 || pos < finish; pos += n) {
      n = in.read(b, 0, (int) (finish < 0 ? b.length : Math.min(b.length, finish - pos)));
      if (n < 0)
        break;
      lzma.write(b, 0, (int) n);
    }
    lzma.finish();
  }

  void writeResult(OutputStream out) throws IOException {
    out.write((options.getPb() * 5 + options.getLp()) * 9 + options.getLc());
    for (int i = 0; i < 4; i++)
      out.write(options.getDictSize() >>> (8 * i));
  }
}
