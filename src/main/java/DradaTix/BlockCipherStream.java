/*
 * Ciphers a stream in blocks: update handles whole blocks at once, doFinal handles the rest, and a
 * subclass supplies processBlock. The block array is shared state. In CBC it carries the block
 * being ciphered, and feedback holds the previous ciphertext or the IV. In OFB it is the keystream
 * register, enciphered again each time its bytes are used up.
 */
package DradaTix;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stream over a block cipher whose processBlock() enciphers {@code block} in place.
 * Chained: CBC, modes 3 and 4 encrypt, the others decrypt; PKCS#7 padding when padded.
 * Not chained: OFB, {@code block} being the keystream register, the same both ways.
 */
abstract class BlockCipherStream {
  protected byte[] block;
  protected int mode;
  protected boolean chained, padded;
  // flags the AEAD and hashing subclasses set; this class doesn't read them
  protected boolean multiBlock, bufferInput, requireFinal, enabled, active;
  private final byte[] feedback;
  private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
  private int used;

  protected BlockCipherStream(byte[] iv, int blockSize, int ivSize, int mode, int unused1, int unused2) {
    block = Arrays.copyOf(iv, blockSize);
    feedback = block.clone();
    // Starting as used up makes the first OFB byte encipher the IV before any keystream is taken.
    used = blockSize;
    this.mode = mode;
  }

  protected abstract void processBlock() throws Exception;

  private boolean encrypting() {
    return mode == 3 || mode == 4;
  }

  public int update(byte[] in, int off, int len, byte[] out, int outOff) throws Exception {
    if (!chained) {
      for (int i = 0; i < len; i++) {
        if (used == block.length) {
          processBlock();
          used = 0;
        }
        out[outOff + i] = (byte) (in[off + i] ^ block[used++]);
      }
      return len;
    }
    pending.write(in, off, len);
    byte[] p = pending.toByteArray();
    // Only whole blocks are ciphered now; a tail shorter than a block waits in pending for more
    // input or for doFinal.
    int n = p.length - p.length % block.length;
    if (padded && !encrypting() && n == p.length && n > 0)
      n -= block.length; // the last block keeps the padding
    for (int i = 0; i < n; i += block.length)
      cbc(p, i, out, outOff + i);
    pending.reset();
    pending.write(p, n, p.length - n);
    return n;
  }

  public byte[] doFinal(byte[] in, int off, int len) throws Exception {
    byte[] out = new byte[pending.size() + len + block.length];
    int n = update(in, off, len, out, 0);
    byte[] p = pending.toByteArray();
    pending.reset();
    if (chained && padded && encrypting()) {
      byte[] last = Arrays.copyOf(p, block.length);
      // PKCS#7 sets each pad byte to the pad length, so 13 leftover bytes of a 16-byte block get
      // three bytes of 3, and no leftover gets a full block of sixteen 16s.
      Arrays.fill(last, p.length, last.length, (byte) (last.length - p.length));
      cbc(last, 0, out, n);
      n += block.length;
    } else if (p.length > 0) {
      // Update has already ciphered every whole block, so the rest can only be the one block held
      // back for padding; a shorter tail means the input was not block-aligned.
      if (p.length != block.length)
        throw new CryptoException("The input is not a whole number of blocks.");
      cbc(p, 0, out, n);
      n += block.length;
      if (padded) {
        int pad = out[n - 1] & 0xff;
        boolean ok = pad > 0 && pad <= block.length;
        // Checks that the pad bytes before the last one all equal it, then cuts them off.
        for (int i = 2; ok && i <= pad; i++)
          ok = out[n - i] == out[n - 1];
        if (!ok)
          throw new CryptoException("The last block is not PKCS#7 padded.");
        n -= pad;
      }
    }
    return Arrays.copyOf(out, n);
  }

  private void cbc(byte[] src, int i, byte[] out, int o) throws Exception {
    System.arraycopy(src, i, block, 0, block.length);
    if (encrypting()) {
      xor(block, feedback);
      processBlock();
      System.arraycopy(block, 0, feedback, 0, block.length);
    } else {
      processBlock();
      xor(block, feedback);
      // Decryption chains on the ciphertext, so the input block, not the output, becomes the next
      // feedback.
      System.arraycopy(src, i, feedback, 0, block.length);
    }
    System.arraycopy(block, 0, out, o, block.length);
  }

  private static void xor(byte[] a, byte[] b) {
    for (int i = 0; i < a.length; i++)
      a[i] ^= b[i];
  }
}
