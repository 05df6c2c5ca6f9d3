/*
 * An asymmetric cipher that works with a KeyData set through setKey. It encrypts or decrypts with
 * or without padding handling (crypt, cryptRaw), and signs or verifies a digest with the padding
 * options given.
 */
package DradaTix;

/** An asymmetric cipher that encrypts and signs with a KeyData. */
interface AsymmetricCipher {
  void setKey(KeyData keyData) throws CryptoException;

  KeyData getKey();

  void reset();

  byte[] crypt(byte[] inData, boolean encrypt, byte[] key, String transformation, String cipherType) throws CryptoException;

  byte[] cryptRaw(byte[] inData, boolean encrypt, byte[] key, String transformation, String cipherType) throws CryptoException;

  byte[] sign(byte[] digest, String transformation, boolean encrypt, String oid, int version, boolean pkcs15Padding) throws CryptoException;

  boolean verify(byte[] signature, byte[] digest, String oid, boolean usePss, String salt, int version, boolean saltIsLength) throws CryptoException;
}
