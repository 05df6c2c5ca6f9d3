package DradaTix;

import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The data to sign, hashed (e.g. "sha256") as it is read. */
class DataSource extends DigestInputStream {
  DataSource(InputStream in, String hashName) throws NoSuchAlgorithmException {
    super(in, MessageDigest.getInstance(OidMapper.hashNameToOid(hashName)));
  }

  /** The hash of the data read. */
  byte[] getHash() {
    return getMessageDigest().digest();
  }
}
