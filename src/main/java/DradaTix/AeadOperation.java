package DradaTix;

/** One AEAD message: update/doFinal as javax.crypto.Cipher, then the tag. */
interface AeadOperation {
  int update(byte[] data, int off, int len, byte[] out, int outOff) throws Exception;

  byte[] doFinal(byte[] data, int off, int len) throws Exception;

  byte[] getTag();

  void setTag(byte[] tag);

  /** Starts the next message; an encryptor can't, as a new message needs a new encryptor and IV. */
  default void reset(byte[] iv, byte[] aad, byte[] tag, int tagBits) throws CryptoException {
    throw new CryptoException("Create a new encryptor with a fresh IV.");
  }
}
