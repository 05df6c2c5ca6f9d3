/*
 * Wraps JCE AEAD ciphers (AES-GCM, AES-CCM and ChaCha20-Poly1305): the outer object holds sizes,
 * makes random keys and nonces, and creates one encryptor or decryptor per message. Each stream
 * builds its JCE Cipher on its first update from the key, nonce and AAD it was given. The
 * authentication tag lives in the outer tag field. The encryptor writes it there when it finishes
 * and the decryptor reads it from there, so the streams of one AeadCipher share it.
 */
package DradaTix;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

class AeadCipher extends CipherBase {
  private String algorithm;
  private String provider;
  private NonZeroRandomGenerator random;

  public AeadCipher(String algorithm, String provider) throws CryptoException {
    super();

    keySizes = new SizeRange[1];
    keySizes[0] = new SizeRange(128, 128, 0);
    tagSizes = new SizeRange[1];
    tagSizes[0] = new SizeRange(128, 256, 8);

    // Only the AES names set nonce sizes here; any other algorithm string leaves nonceSizes
    // untouched and is later handled as ChaCha20-Poly1305.
    if (algorithm.equals("aesgcm") || algorithm.equals("aes-gcm"))
      nonceSizes = new SizeRange[]{new SizeRange( 96, 128, 8)};
    else if (algorithm.equals("aes-ccm"))
      nonceSizes = new SizeRange[]{new SizeRange(  8, 128, 8)};

    keyBits = 256;
    macBits = 128;
    ivBits = 128;

    this.algorithm = algorithm;
    this.provider = provider;

    // Default tag length of 96 bits; each stream overwrites it with the tagBits it is built with.
    setTagBits(96);

    random = new NonZeroRandomGenerator(true, provider, null);
  }

  @Override
  public void generateKey() throws CryptoException {
    // keyBits is 256, so this makes a 32-byte key.
    byte[] key = new byte[keyBits / 8];
    random.fillRandom(key);

    setKey(key);
  }

  @Override
  public void generateIv() throws CryptoException {
    // The nonce is 12 bytes here whatever ivBits holds.
    byte[] iv = new byte[12];
    random.fillRandom(iv);

    setIv(iv);
  }

  @Override
  public AeadOperation createEncryptor(byte[] key, byte[] iv, byte[] aad) throws CryptoException {
    checkJavaVersion();
    SecretKeySpec secretKey = null;
    // Only the three AES names get an AES key; the encryptor later chooses GCM or ChaCha20 from
    // this key algorithm.
    if (algorithm.equals("aesgcm") || algorithm.equals("aes-gcm") || algorithm.equals("aes-ccm"))
      secretKey = new SecretKeySpec(key, "AES");
    else
      secretKey = new SecretKeySpec(key,"ChaCha20-Poly1305");

    return new AeadEncryptor(secretKey, iv, aad, getTagBits(), ivBits, provider);
  }

  @Override
  public AeadOperation createDecryptor(byte[] key, byte[] iv, byte[] aad, byte[] tag) throws CryptoException {
    checkJavaVersion();
    SecretKeySpec secretKey = null;
    if (algorithm.equals("aesgcm") || algorithm.equals("aes-gcm") || algorithm.equals("aes-ccm"))
      secretKey = new SecretKeySpec(key, "AES");
    else
      secretKey = new SecretKeySpec(key, "ChaCha20-Poly1305");

    return new AeadDecryptor(secretKey, iv, aad, tag, getTagBits(), ivBits, provider);
  }

  class AeadEncryptor extends BlockCipherStream implements AeadOperation {
    private byte[] iv = null;
    private byte[] aad = null;
    private SecretKey key = null;
    private Cipher cipher;
    private String provider;
    private int held; // bytes given to the cipher that it has not given back yet

    protected AeadEncryptor(SecretKey key, byte[] iv, byte[] aad, int tagBits, int ivBits, String provider) throws CryptoException {
      super(iv, 16, 16, 1, 1, ivBits);

      // Data reaches the JCE cipher through update and doFinal; processBlock throws if it is ever
      // reached.
      multiBlock = true;
      bufferInput = true;
      requireFinal = true;
      this.key = key;
      this.iv = iv;
      this.aad = aad;
      this.provider = provider;
      AeadCipher.this.setTagBits(tagBits);

      cipher = null;
    }

    @Override
    protected void processBlock() throws Exception {
      throw new CryptoException("Fips should not call encrypt.");
    }

    protected int cipherUpdate(byte[] src, int srcOffset, int srcLength,
                               byte[] dst, int dstOffset) throws Exception {
      // The first call builds and initializes the cipher; later calls reuse it until finishEncrypt
      // sets it back to null.
      if (cipher == null) {
        String spec;
        String transform;

        if (AeadCipher.this.algorithm.equals("aes-ccm")) {
          transform = "AES/CCM/NoPadding";
          spec = "javax.crypto.spec.GCMParameterSpec";
        }
        else if (key.getAlgorithm().equals("AES")) {
          transform = "AES/GCM/NoPadding";
          spec = "javax.crypto.spec.GCMParameterSpec";
        }
        else {
          transform = "ChaCha20-Poly1305";
          spec = "javax.crypto.spec.IvParameterSpec";
        }

        if (provider == null)
          cipher = Cipher.getInstance(transform);
        else
          cipher = Cipher.getInstance(transform, provider);

        // The spec is built by class name: IvParameterSpec takes only the nonce, GCMParameterSpec
        // takes the tag length in bits and the nonce.
        Class<?> gcmClass = Class.forName(spec);
        Object gcmParameter = spec.endsWith("IvParameterSpec") ? gcmClass.getConstructor(byte[].class).newInstance(iv)
            : gcmClass.getConstructor(int.class, byte[].class).newInstance(AeadCipher.this.getTagBits(), iv);
        cipher.init(Cipher.ENCRYPT_MODE, key, (AlgorithmParameterSpec) gcmParameter);
        // The JCE requires AAD after init and before any data, so it is added once, right after
        // init.
        Cipher.class.getMethod("updateAAD", byte[].class).invoke(cipher, aad);
      }

      int n = cipher.update(src, srcOffset, srcLength, dst, dstOffset);
      // An AEAD cipher may keep input back, so held counts bytes taken but not yet returned; 10
      // bytes in and 0 out adds 10.
      held += srcLength - n;
      return n;
    }

    protected byte[] finishEncrypt(byte[] data, int offset, int length) throws Exception {
      if (offset + length > data.length)
        throw new Exception("Offset and length combination goes beyond bounds of array.");

      // the cipher may still hold bytes given to update: they come out here too
      byte[] dst = new byte[length + held];
      int copyLength = cipherUpdate(data, offset, length, dst, 0);
      length = dst.length;
      // doFinal returns the ciphertext the cipher still held, followed by the tag, in one array.
      AeadCipher.this.tag = cipher.doFinal();
      cipher = null;
      iv = null; // the next message needs a new encryptor and IV

      // The bytes doFinal returns before the tag must fill the rest of dst exactly. With held 10
      // and length 20, dst is 30 bytes; if update writes 16, doFinal returns 14 plus a 16-byte
      // tag, and 30 - 16 = 30 - 16.
      if (AeadCipher.this.tag.length - AeadCipher.this.getTagBits() / 8 != length - copyLength)
        throw new Exception("Tag size invalid.");

      if (copyLength < length) {
        // Moves the leading ciphertext into dst and keeps only the trailing tag bytes as the tag.
        System.arraycopy(AeadCipher.this.tag, 0, dst, copyLength, length - copyLength);
        AeadCipher.this.tag = CodecUtil.subArray(AeadCipher.this.tag, length - copyLength,
            AeadCipher.this.tag.length - (length - copyLength));
      }

      return dst;
    }

    @Override
    public int update(byte[] data, int off, int len, byte[] buffer, int xOff) throws Exception {
      return cipherUpdate(data, off, len, buffer, xOff);
    }

    @Override
    public byte[] doFinal(byte[] data, int off, int len) throws Exception {
      return finishEncrypt(data, off, len);
    }

    @Override
    public byte[] getTag() {
      return AeadCipher.this.tag;
    }

    @Override
    public void setTag(byte[] tag) {
    }
  }

  class AeadDecryptor extends BlockCipherStream implements AeadOperation {
    private byte[] iv = null;
    private byte[] aad = null;
    private SecretKey key = null;
    private Cipher cipher;
    private String provider;

    protected AeadDecryptor(SecretKey key, byte[] iv, byte[] aad, byte[] tag, int tagBits, int ivBits, String provider) throws CryptoException {
      super(iv, 16, 16, 1, 1, ivBits);

      multiBlock = true;
      bufferInput = true;
      requireFinal = true;
      this.key = key;
      this.iv = iv;
      this.aad = aad;
      // The expected tag goes into the shared outer field, where finishDecrypt reads it.
      AeadCipher.this.tag = tag;
      this.provider = provider;
      AeadCipher.this.setTagBits(tagBits);

      cipher = null;
    }

    @Override
    public void reset(byte[] iv, byte[] aad, byte[] tag, int tagBits) throws CryptoException {
      this.iv = iv;
      this.aad = aad;
      AeadCipher.this.tag = tag;
      AeadCipher.this.setTagBits(tagBits);
    }

    @Override
    protected void processBlock() throws Exception {
      throw new CryptoException("Fips should not call decrypt.");
    }

    protected int cipherUpdate(byte[] src, int srcOffset, int srcLength,
                               byte[] dst, int dstOffset) throws Exception {
      if (cipher == null) {
        String spec;
        String transform;

        if (AeadCipher.this.algorithm.equals("aes-ccm")) {
          transform = "AES/CCM/NoPadding";
          spec = "javax.crypto.spec.GCMParameterSpec";
        }
        else if (key.getAlgorithm().equals("AES")) {
          transform = "AES/GCM/NoPadding";
          spec = "javax.crypto.spec.GCMParameterSpec";
        }
        else {
          transform = "ChaCha20-Poly1305";
          spec = "javax.crypto.spec.IvParameterSpec";
        }

        if (provider == null)
          cipher = Cipher.getInstance(transform);
        else
          cipher = Cipher.getInstance(transform, provider);

        Class<?> specClass = Class.forName(spec);
        Object parameterSpec = spec.endsWith("IvParameterSpec") ? specClass.getConstructor(byte[].class).newInstance(iv)
            : specClass.getConstructor(int.class, byte[].class).newInstance(AeadCipher.this.getTagBits(), iv);
        cipher.init(Cipher.DECRYPT_MODE, key, (AlgorithmParameterSpec) parameterSpec);
        Cipher.class.getMethod("updateAAD", byte[].class).invoke(cipher, aad);
      }

      // In decrypt mode the JCE cipher may return no plaintext here until doFinal has checked the
      // tag.
      return cipher.update(src, srcOffset, srcLength, dst, dstOffset);
    }

    protected byte[] finishDecrypt(byte[] data, int offset, int length) throws Exception {
      if (offset + length > data.length)
        throw new Exception("Offset and length combination goes beyond bounds of array.");

      if (AeadCipher.this.tag.length <= 0 && AeadCipher.this.getTagBits() != 0)
        throw new DriverException("Tag must be specified.");

      String message = "Failed to decrypt: invalid cipher/tag.";
      // The stored tag must be exactly tagBits/8 bytes (16 for 128 bits), or decryption fails with
      // code 2001 before the cipher is used.
      if (AeadCipher.this.getTagBits() / 8 != AeadCipher.this.tag.length)
        throw new DriverException(2001, message);

      byte[] dst = new byte[length];
      int copyLength = cipherUpdate(data, offset, length, dst, 0);

      // The tag goes in as the last input. doFinal throws if it does not match, and otherwise
      // returns the remaining plaintext.
      byte[] lastBlock = cipher.doFinal(AeadCipher.this.tag);
      cipher = null;

      if (copyLength == 0)
        return lastBlock;

      byte[] output = new byte[copyLength + lastBlock.length];
      System.arraycopy(dst, 0, output, 0, copyLength);
      System.arraycopy(lastBlock, 0, output, copyLength, lastBlock.length);

      return output;
    }

    @Override
    public byte[] doFinal(byte[] data, int off, int len) throws Exception {
      return finishDecrypt(data, off, len);
    }

    @Override
    public int update(byte[] data, int off, int len, byte[] buffer, int xOff) throws Exception {
      return cipherUpdate(data, off, len, buffer, xOff);
    }

    @Override
    public byte[] getTag() {
      return AeadCipher.this.tag;
    }

    @Override
    public void setTag(byte[] tag) {
      AeadCipher.this.tag = tag;
    }
  }

  /**
   * Refuses AEAD on Java 6 and older unless the check is switched off, using the major version
   * parsed from java.version.
   */
  public static void checkJavaVersion() throws CryptoException {
    if (Constants.skipJavaVersionCheck())
      return;

    int majorVersionNumber = 0;
    String jvmVersion = System.getProperty("java.version");

    // "1.8.0_292" becomes "8.0_292".
    if (jvmVersion.startsWith("1."))
      jvmVersion = CodecUtil.subString(jvmVersion, 2);

    int point = jvmVersion.indexOf('.');
    int dash = jvmVersion.indexOf('-');
    // The major number ends at the first dot, else the first dash, else the end: "8.0_292" gives 8
    // and "17-ea" gives 17.
    int end = point > -1 ? point : dash > -1 ? dash : jvmVersion.length();

    majorVersionNumber = Integer.parseInt(jvmVersion.substring(0, end));

    if (majorVersionNumber <= 6)
      throw new CryptoException("AEAD cipher only support after Java SE 7.");
  }
}
