package DradaTix;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** javax.crypto.Mac by name (any case), the JCE errors turned into CryptoException. */
final class MacUtil {
  private MacUtil() {}

  static Mac create(String name) throws CryptoException {
    try {
      return Mac.getInstance(name);
    } catch (Exception e) {
      throw new CryptoException(e.toString());
    }
  }

  /** MAC size in bits. */
  static int getMacSize(Mac mac) {
    return mac.getMacLength() * 8;
  }

  static void init(Mac mac, byte[] key) throws CryptoException {
    try {
      // SecretKeySpec refuses an empty key (PBKDF2's empty password); HMAC pads a key with zeros, so {0} is the same key
      mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, mac.getAlgorithm()));
    } catch (Exception e) {
      throw new CryptoException(e.toString());
    }
  }

  static byte[] doFinal(Mac mac) {
    return mac.doFinal();
  }

  /** The HMAC of data under key; hash "SHA256", "SHA1", ... */
  static byte[] hmac(byte[] key, byte[] data, String hash) throws CryptoException {
    Mac mac = create("Hmac" + hash);
    init(mac, key);
    return mac.doFinal(data);
  }
}
