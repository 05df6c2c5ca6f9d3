package DradaTix;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class DigestSizes {
  private DigestSizes() {
  }

  /** Digest size in bytes of a hash named as OidMapper names it. */
  static int sizeOf(String hashName) {
    try {
      return MessageDigest.getInstance(OidMapper.hashNameToOid(hashName)).getDigestLength();
    } catch (NoSuchAlgorithmException e) {
      throw new DriverException(e);
    }
  }
}
