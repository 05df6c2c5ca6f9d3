package DradaTix;

/** A message digest fed in parts; the digest is ready after the part marked finish. */
interface Hasher {
  void initialize(String algorithm) throws CryptoException;

  void update(byte[] data, int offset, int len, boolean finish) throws CryptoException;

  void reset() throws CryptoException;

  byte[] getDigest();

  Hasher copy();
}
