package DradaTix;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/** A java.security.MessageDigest by name, from a named provider if one is given; keeps the last digest. */
class MessageHasher implements Cloneable {
  private final String algorithm, provider;
  private MessageDigest md;
  private byte[] digest = Constants.EMPTY_BYTES;

  MessageHasher(String algorithm, String provider) {
    this.algorithm = algorithm;
    this.provider = provider;
  }

  /** The digest of {@code data}, when given. */
  MessageHasher(String algorithm, byte[] data) throws CryptoException {
    this(algorithm, (String) null);
    init();
    if (data != null)
      doFinal(data, 0, data.length);
  }

  void init() throws CryptoException {
    try {
      md = StringUtils.isNullOrEmpty(provider) ? MessageDigest.getInstance(algorithm) : MessageDigest.getInstance(algorithm, provider);
    } catch (GeneralSecurityException e) {
      throw new CryptoException(e.toString());
    }
  }

  /** Hashes the bytes, copying them to {@code out} when given. */
  void update(byte[] b, int off, int len, byte[] out, int outOff) {
    md.update(b, off, len);
    if (out != null)
      System.arraycopy(b, off, out, outOff, len);
  }

  void doFinal(byte[] b, int off, int len) {
    md.update(b, off, len);
    digest = md.digest();
  }

  byte[] getDigest() {
    return digest;
  }

  void reset() {
    md.reset();
    digest = Constants.EMPTY_BYTES;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    MessageHasher h = (MessageHasher) super.clone();
    h.md = (MessageDigest) md.clone();
    return h;
  }
}
