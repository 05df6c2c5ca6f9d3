/*
 * Holds the state shared by the AEAD cipher subclasses: size ranges, bit lengths, key, IV and tag.
 * It declares how subclasses create keys, IVs and per-message encryptors and decryptors;
 * decryption also takes the expected tag.
 */
package DradaTix;

/** Base of the AEAD ciphers: allowed sizes, the current key, IV and tag, and the encryptor/decryptor factories. */
abstract class CipherBase {
  protected SizeRange[] keySizes, tagSizes, nonceSizes;
  protected int keyBits, macBits, ivBits;
  protected byte[] key, iv, tag;
  /**
   * Set and read only through its accessors, unlike the protected fields.
   */
  private int tagBits;

  public int getTagBits() {
    return tagBits;
  }

  public void setTagBits(int tagBits) {
    this.tagBits = tagBits;
  }

  public byte[] getKey() {
    return key;
  }

  public void setKey(byte[] key) {
    this.key = key;
  }

  public byte[] getIv() {
    return iv;
  }

  public void setIv(byte[] iv) {
    this.iv = iv;
  }

  public abstract void generateKey() throws CryptoException;

  public abstract void generateIv() throws CryptoException;

  public abstract AeadOperation createEncryptor(byte[] key, byte[] iv, byte[] aad) throws CryptoException;

  public abstract AeadOperation createDecryptor(byte[] key, byte[] iv, byte[] aad, byte[] tag) throws CryptoException;
}
