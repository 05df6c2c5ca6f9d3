/*
 * WinZip-style AES-CTR that encrypts a little-endian counter with AES/ECB and XORs the result into
 * the data in place. The same call serves both directions. used starts at 16, so the first byte
 * forces a new block with counter 1.
 */
package DradaTix;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES in WinZip's CTR mode: a little-endian block counter from 1; the keystream is XORed in place. */
final class AesCipher {
  private final Cipher ecb;
  private final byte[] counter = new byte[16];
  private byte[] stream;
  private int used = 16;

  AesCipher(byte[] key) throws CryptoException {
    try {
      ecb = Cipher.getInstance("AES/ECB/NoPadding");
      ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
    } catch (GeneralSecurityException e) {
      throw new CryptoException(e.toString());
    }
  }

  int getBlockSize() {
    return 16;
  }

  void decrypt(byte[] b, int off, int len) {
    for (int i = off; i < off + len; i++) {
      if (used == 16) {
        // Little-endian increment with carry, e.g. bytes FF 00 ... become 00 01 ...; the loop
        // stops at the first byte that does not wrap to zero.
        for (int j = 0; j < 16 && ++counter[j] == 0; j++)
          ;
        stream = ecb.update(counter);
        used = 0;
      }
      b[i] ^= stream[used++];
    }
  }
}
