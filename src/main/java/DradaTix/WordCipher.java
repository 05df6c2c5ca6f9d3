package DradaTix;

import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/** RC2 (RFC 2268, BouncyCastle's engine) on 8-byte blocks; the key is kept one byte per word, the engine expands it. */
final class WordCipher {
  private WordCipher() {}

  static int[] expandKey(byte[] key) {
    int[] words = new int[key.length];
    for (int i = 0; i < key.length; i++)
      words[i] = key[i] & 0xff;
    return words;
  }

  static void encryptBlock(byte[] block, int[] words) {
    run(true, block, words);
  }

  static void decryptBlock(byte[] block, int[] words) {
    run(false, block, words);
  }

  private static void run(boolean encrypt, byte[] block, int[] words) {
    byte[] key = new byte[words.length];
    for (int i = 0; i < key.length; i++)
      key[i] = (byte) words[i];
    RC2Engine engine = new RC2Engine();
    engine.init(encrypt, new KeyParameter(key));
    engine.processBlock(block, 0, block, 0);
  }
}
