package DradaTix;

import java.nio.ByteBuffer;

import org.bouncycastle.crypto.engines.XTEAEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/** XTEA (BouncyCastle's engine) on 8-byte blocks; its key schedule is the 128-bit key as four big-endian words. */
final class BlockTransform {
  private BlockTransform() {}

  static void expandKey(byte[] key, int[] words) {
    ByteBuffer.wrap(key).asIntBuffer().get(words);
  }

  static void encryptBlock(byte[] block, int[] words) {
    ByteBuffer key = ByteBuffer.allocate(16);
    key.asIntBuffer().put(words);
    XTEAEngine engine = new XTEAEngine();
    engine.init(true, new KeyParameter(key.array()));
    engine.processBlock(block, 0, block, 0);
  }
}
