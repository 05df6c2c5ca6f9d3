package DradaTix;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A block cipher (AES unless set otherwise) over javax.crypto with BouncyCastle's modes and paddings.
 * Set mode, padding, key and IV; then encrypt with update/doFinal, or with update/process/finish
 * collecting the output for getResult().
 */
class CipherEngine {
  static final Provider PROVIDER = new BouncyCastleProvider();
  private static final String[] MODES = {"ECB", "CBC", "CFB", "OFB", "CTR"};
  private static final String[] PADDINGS = {"NoPadding", "PKCS7Padding", "ZeroBytePadding", "ISO7816-4Padding"};

  protected String algorithm = "AES", mode = "ECB", padding = "NoPadding";
  protected byte[] key, iv;
  private Cipher cipher;
  private final ByteArrayOutputStream result = new ByteArrayOutputStream();
  private int opmode = Cipher.ENCRYPT_MODE;
  private InputStream input;
  private OutputStream output;

  static CipherEngine forMode(int mode) {
    CipherEngine e = new CipherEngine();
    e.setMode(mode);
    return e;
  }

  CipherEngine duplicate() {
    CipherEngine e = new CipherEngine();
    e.algorithm = algorithm;
    e.mode = mode;
    e.padding = padding;
    e.key = key;
    e.iv = iv;
    return e;
  }

  /** 0 ECB, 1 CBC, 2 CFB, 3 OFB, 4 CTR. */
  void setMode(int mode) {
    this.mode = MODES[mode];
    cipher = null;
  }

  /** 0 none, 1 PKCS#7, 2 zero bytes, 3 ISO 7816-4 (ISO 9797-1 method 2). */
  void setPadding(int padding) {
    this.padding = PADDINGS[padding];
    cipher = null;
  }

  /** "ecb", "cbc", ... */
  void setMode(String mode) {
    this.mode = mode.toUpperCase();
    cipher = null;
  }

  /** "PKCS7", "NoPadding", ... */
  void setPadding(String padding) {
    this.padding = padding.endsWith("Padding") ? padding : padding + "Padding";
    cipher = null;
  }

  /** Whether execute() and executeBuffered() decrypt rather than encrypt. */
  void setDecrypt(boolean decrypt) {
    opmode = decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
    cipher = null;
  }

  void setKey(byte[] key) {
    this.key = key;
    cipher = null;
  }

  void setIv(byte[] iv) {
    this.iv = iv;
    cipher = null;
  }

  /** Block size in bits. */
  int getBlockSize() {
    try {
      return Cipher.getInstance(algorithm, PROVIDER).getBlockSize() * 8;
    } catch (Exception e) {
      throw new DriverException(e);
    }
  }

  /** An engine of these settings with the given key and IV. */
  CipherEngine createEngine(byte[] key, byte[] iv) {
    CipherEngine e = duplicate();
    e.setKey(key);
    e.setIv(iv);
    return e;
  }

  /** A JCE cipher starts over with its key and IV after doFinal. */
  boolean isReusable() {
    return true;
  }

  private Cipher cipher() throws Exception {
    if (cipher == null) {
      cipher = Cipher.getInstance(algorithm + "/" + mode + "/" + padding, PROVIDER);
      SecretKeySpec k = new SecretKeySpec(key, algorithm);
      if (mode.equals("ECB"))
        cipher.init(opmode, k);
      else
        cipher.init(opmode, k, new IvParameterSpec(iv));
    }
    return cipher;
  }

  int update(byte[] b, int off, int len, byte[] out, int outOff) throws Exception {
    return cipher().update(b, off, len, out, outOff);
  }

  byte[] doFinal(byte[] b, int off, int len) throws Exception {
    return cipher().doFinal(b, off, len);
  }

  void update(byte[] b) throws CryptoException {
    try {
      byte[] out = cipher().update(b);
      if (out != null)
        result.writeBytes(out);
    } catch (Exception e) {
      throw new CryptoException(e.toString());
    }
  }

  void process(byte[] in, byte[] out) {
    try {
      cipher().update(in, 0, in.length, out, 0);
    } catch (Exception e) {
      throw new DriverException(e);
    }
  }

  void finish(byte[] b) {
    try {
      result.writeBytes(cipher().doFinal(b));
    } catch (Exception e) {
      throw new DriverException(e);
    }
  }

  byte[] getResult() {
    return result.toByteArray();
  }

  byte[] encrypt(byte[] data, boolean last) {
    return run(Cipher.ENCRYPT_MODE, data, last);
  }

  byte[] decrypt(byte[] data, boolean last) {
    return run(Cipher.DECRYPT_MODE, data, last);
  }

  /** Encrypts or decrypts data; last: the data ends the message (padding applies). */
  private byte[] run(int op, byte[] data, boolean last) {
    if (opmode != op)
      setDecrypt(op == Cipher.DECRYPT_MODE);
    try {
      byte[] out = last ? cipher().doFinal(data) : cipher().update(data);
      return out == null ? new byte[0] : out;
    } catch (Exception e) {
      throw new DriverException(e);
    }
  }

  void setInput(byte[] data, int off, int len) {
    input = new java.io.ByteArrayInputStream(data, off, len);
  }

  void setInputStream(InputStream in) {
    input = in;
  }

  void setOutputStream(OutputStream out) {
    output = out;
  }

  /** Runs the whole input through the cipher into the output stream. */
  void execute() {
    try {
      byte[] buf = new byte[8192];
      for (int n; (n = input.read(buf)) > 0; ) {
        byte[] out = cipher().update(buf, 0, n);
        if (out != null)
          output.write(out);
      }
      output.write(cipher().doFinal());
    } catch (Exception e) {
      throw new DriverException(e);
    }
  }

  /** The input is in memory already: one pass. */
  void executeBuffered() {
    execute();
  }
}
