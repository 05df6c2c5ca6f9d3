package DradaTix;

import javax.crypto.Mac;

/**
 * PBKDF2 over a JCA Mac; the last result stays in derivedKey for the WinZip getters.
 */
public class Pbkdf2KeyDeriver {
  private final static byte[] EMPTY = new byte[0];

  private String macAlgorithm = "HMACSHA1";
  private byte[] password = new byte[0];
  private byte[] salt = new byte[0];

  private int iterations;
  private int keyBits;
  private byte[] derivedKey;
  private int aesKeyLength;

  public String getMacAlgorithm() {
    return macAlgorithm;
  }

  public void setMacAlgorithm(String macAlgorithm) {
    this.macAlgorithm = macAlgorithm;
  }

  public byte[] getPassword() {
    return password;
  }

  public void setPassword(byte[] pwd) {
    this.password = pwd;
  }

  public byte[] getSalt() {
    return salt;
  }

  public void setSalt(byte[] salt) {
    this.salt = salt;
  }

  public int getIterations() {
    return iterations;
  }

  public void setIterations(int iterations) {
    this.iterations = iterations;
  }

  public int getKeyBits() {
    return keyBits;
  }

  public void setKeyBits(int keyBits) {
    this.keyBits = keyBits;
  }

  public byte[] deriveKey() throws CryptoException {
    return derive(MacUtil.create(getMacAlgorithm()), getPassword(), getSalt(), getIterations(), getKeyBits());
  }

  /** WinZip AES: PBKDF2-HMAC-SHA1 with 1000 iterations gives the AES key, the HMAC key and a 2-byte verifier. */
  public void deriveKeys(byte[] pwd, byte[] salt, AesStrength strength) throws CryptoException {
    aesKeyLength = strength.getKeyLength();
    // For a 32-byte AES key: (64 + 2) * 8 = 528 bits, or 66 bytes. Bytes 0-31 are the AES key,
    // 32-63 the HMAC key and 64-65 the verifier.
    derive(MacUtil.create("HmacSHA1"), pwd, salt, 1000, (2 * aesKeyLength + 2) * 8);
  }

  /**
   * Valid only after deriveKeys has run.
   */
  public byte[] getAesKey() {
    return CodecUtil.subArray(derivedKey, 0, aesKeyLength);
  }

  public byte[] getHmacKey() {
    return CodecUtil.subArray(derivedKey, aesKeyLength, aesKeyLength);
  }

  public byte[] getPasswordVerifier() {
    return CodecUtil.subArray(derivedKey, 2 * aesKeyLength, 2);
  }

  public byte[] derive(Mac mac, byte[] pwd, byte[] salt, int iterations, int keySizeBits) throws CryptoException {
    // Bit counts round down to whole bytes, for example 130 bits gives 16 bytes.
    int keySize = keySizeBits / 8;

    int size = MacUtil.getMacSize(mac) / 8;
    derivedKey = new byte[keySize];

    // The output may be at most (2^32 - 1) MAC lengths.
    if (keySize > (Math.pow(2, 32) - 1) * size)
      throw new DriverException(200, "derived key too long");

    // A null password or salt is treated as empty.
    if (pwd == null)
      pwd = EMPTY;

    if (salt == null)
      salt = EMPTY;

    // For example, a 66-byte key with a 20-byte SHA-1 MAC needs 4 blocks, 80 bytes, trimmed to 66.
    int l = ceilDiv(keySize, size);
    byte[] dst = new byte[l * size];
    int offset = 0;
    for (int i = 0; i < l; ++i) {
      pbkdf2Block(mac, pwd, salt, iterations, i, dst, offset);
      offset += size;
    }

    System.arraycopy(dst, 0, derivedKey, 0, keySize);

    return derivedKey;
  }

  /**
   * Computes one PBKDF2 output block and stores it in dst at offset.
   */
  private static void pbkdf2Block(Mac mac, byte[] pwd, byte[] salt, int iterations, int i, byte[] dst, int offset) throws CryptoException {
    ++i; // block numbers start at 1
    // u starts as the salt followed by the 4-byte big-endian block number, for example 00 00 00 01
    // for the first block. After each round it becomes that round's MAC output.
    byte[] u = new byte[salt.length + 4];
    // copy salt into array to be used by the HMAC
    System.arraycopy(salt, 0, u, 0, salt.length);

    // add in block number
    u[salt.length + 0] = (byte) ((i & 0xff000000) >> 24);
    u[salt.length + 1] = (byte) ((i & 0x00ff0000) >> 16);
    u[salt.length + 2] = (byte) ((i & 0x0000ff00) >> 8);
    u[salt.length + 3] = (byte) (i & 0x000000ff);

    // put PBKDF2 Output for this block into 'out'
    byte[] out = new byte[MacUtil.getMacSize(mac) / 8];
    for (int actualIterations = 0; actualIterations < iterations; ++actualIterations) {
      // The MAC is re-keyed with the password every round.
      mac.reset();
      MacUtil.init(mac, pwd);
      mac.update(u, 0, u.length);
      u = MacUtil.doFinal(mac);
      // out starts zeroed and accumulates the XOR of every round's output; with 0 iterations the
      // block stays all zeros.
      xorInto(out, u);
    }

    System.arraycopy(out, 0, dst, offset, out.length);
  }

  /**
   * XOR src and target storing in target.
   */
  private static void xorInto(byte[] target, byte[] src) {
    // src must be at least as long as target; here both are the MAC size.
    for (int i = 0; i < target.length; i++) {
      target[i] ^= src[i];
    }
  }

  /**
   * Return the ceiling of the division (without actually using Math.ceil which requires
   * floating point numbers).
   */
  private int ceilDiv(int num, int divisor) {
    // Assumes num >= 0, for example 66 / 20 gives 4.
    return num / divisor + (num % divisor > 0 ? 1 : 0);
  }
}
