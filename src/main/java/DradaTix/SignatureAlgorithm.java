package DradaTix;

/** A signature algorithm over a KeyData: sign data with a hash, verify a signature. */
interface SignatureAlgorithm {
  void init(KeyData parameters) throws CryptoException;

  KeyData getParameters();

  void reset();

  byte[] sign(byte[] data, String hashAlgorithm, int field) throws CryptoException;

  boolean verify(byte[] signature, byte[] data, String hashAlgorithm) throws CryptoException;
}
