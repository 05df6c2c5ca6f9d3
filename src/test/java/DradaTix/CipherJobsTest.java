package DradaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.jupiter.api.Test;

/**
 * Each test compares a class with a published vector, or with the JDK or Bouncy Castle on the same
 * input, so a mismatch points at the class under test.
 */
class CipherJobsTest {
  static final HexFormat HEX = HexFormat.of();
  static final String SHA256 = "2.16.840.1.101.3.4.2.1";

  /**
   * This gives a fixed fill so runs repeat. The values go 1, 8, 15, and so on, wrapping mod 256,
   * and byte 73 is 0 (73*7+1 = 512), so buffers longer than 73 hold a zero.
   */
  static byte[] bytes(int n) {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++)
      b[i] = (byte) (i * 7 + 1);
    return b;
  }

  /**
   * ISO-8859-1 maps each char to one byte, which keeps the embedded "\0" inputs intact. Length is
   * in bytes and the deriver takes bits, so 20 bytes means 160 bits.
   */
  static String pbkdf2(String pwd, String salt, int iterations, int length) throws Exception {
    Pbkdf2KeyDeriver d = new Pbkdf2KeyDeriver();
    d.setPassword(pwd.getBytes(StandardCharsets.ISO_8859_1));
    d.setSalt(salt.getBytes(StandardCharsets.ISO_8859_1));
    d.setIterations(iterations);
    d.setKeyBits(length * 8);
    return HEX.formatHex(d.deriveKey());
  }

  @Test
  void pbkdf2GivesTheRfc6070Keys() throws Exception {
    assertEquals("0c0420aeb2698345cf5eac70bf2d83c965ad8ee6", pbkdf2("password", "salt", 1, 20));
    assertEquals("4b26e5f19ecd8cad1b1bff6b7839d8b12183b633", pbkdf2("password", "salt", 4096, 20));
    assertEquals("3d2eec4fe41c849b80c8d83662c0e44a8b291a964cf2f07038",
        pbkdf2("passwordPASSWORDpassword", "saltSALTsaltSALTsaltSALTsaltSALTsalt", 4096, 25));
    // The NUL bytes inside password and salt must be hashed, not treated as terminators.
    assertEquals("56fa6aa75548099dcc37d7f03425e0c3", pbkdf2("pass\0word", "sa\0lt", 4096, 16));
    // An empty password must still derive a key rather than fail.
    assertEquals("a33dddc30478185515311f8752895d36ea4363a2", pbkdf2("", "salt", 1, 20));
  }

  @Test
  void aesGcmMatchesTheNistVectorWithAFreshIvPerMessage() throws Exception {
    AeadCipher c = new AeadCipher("aes-gcm", null);
    c.setTagBits(128);
    AeadOperation enc = c.createEncryptor(new byte[16], new byte[12], new byte[0]);
    byte[] ct = enc.doFinal(new byte[16], 0, 16);
    assertEquals("0388dace60b6a392f328c2b971b2fe78", HEX.formatHex(ct));
    assertEquals("ab6e47d42cec13bdf53a67b21257bddf", HEX.formatHex(enc.getTag()));
    byte[] aad = "header".getBytes();
    // The tag covers the AAD, so a decryptor given AAD the ciphertext was not made with must
    // reject it.
    AeadOperation dec = c.createDecryptor(new byte[16], new byte[12], aad, enc.getTag());
    assertThrows(Exception.class, () -> dec.doFinal(ct, 0, ct.length)); // other AAD
    AeadOperation dec2 = c.createDecryptor(new byte[16], new byte[12], new byte[0], enc.getTag());
    assertArrayEquals(new byte[16], dec2.doFinal(ct, 0, ct.length));

    // update(37 bytes) then doFinal(the rest) gives what one doFinal of all gives
    byte[] msg = bytes(60), parts = new byte[60];
    AeadOperation part = c.createEncryptor(new byte[16], new byte[12], new byte[0]);
    // update may return fewer bytes than it was given. n is where the doFinal output has to go.
    int n = part.update(msg, 0, 37, parts, 0);
    byte[] rest = part.doFinal(msg, 37, 23);
    System.arraycopy(rest, 0, parts, n, rest.length);
    String partsTag = HEX.formatHex(part.getTag());
    AeadOperation whole = c.createEncryptor(new byte[16], new byte[12], new byte[0]);
    assertArrayEquals(whole.doFinal(msg, 0, 60), parts);
    assertEquals(HEX.formatHex(whole.getTag()), partsTag);

    // the encryptor never reuses its key and nonce for a second message
    assertThrows(Exception.class, () -> enc.doFinal(new byte[16], 0, 16));
    c.generateKey();
    c.generateIv();
    // The assert below holds only if getIv hands back an array that the next generateIv leaves
    // unchanged.
    byte[] iv = c.getIv();
    c.generateIv();
    assertEquals(12, iv.length);
    assertFalse(java.util.Arrays.equals(iv, c.getIv()));
  }

  @Test
  void aeadRunsChaCha20Poly1305AndAProviderName() throws Exception {
    AeadCipher c = new AeadCipher("chacha20-poly1305", null);
    c.setTagBits(128);
    byte[] key = bytes(32), iv = bytes(12), msg = "chacha message".getBytes();
    AeadOperation enc = c.createEncryptor(key, iv, new byte[0]);
    byte[] ct = enc.doFinal(msg, 0, msg.length);
    byte[] back = c.createDecryptor(key, iv, new byte[0], enc.getTag()).doFinal(ct, 0, ct.length);
    assertArrayEquals(msg, back);
    // with the default 96 tag bits update(77 bytes) then doFinal is refused as one doFinal of them is
    AeadCipher c96 = new AeadCipher("chacha20-poly1305", null);
    byte[] m = bytes(77);
    // With a 96-bit tag, even a single doFinal is refused.
    assertThrows(Exception.class, () -> c96.createEncryptor(key, iv, new byte[0]).doFinal(m, 0, 77));
    AeadOperation part = c96.createEncryptor(key, iv, new byte[0]);
    part.update(m, 0, 77, new byte[77], 0);
    // The exact message text is asserted, so rewording it breaks this test.
    assertEquals("Tag size invalid.", assertThrows(Exception.class, () -> part.doFinal(m, 77, 0)).getMessage());

    AeadCipher named = new AeadCipher("aes-gcm", "SunJCE");
    named.generateIv();
    assertEquals(12, named.getIv().length);
  }

  @Test
  void nonZeroRandomBytesHaveNoZero() {
    // This is 200 runs of 256 bytes, 51,200 bytes in all, so a zero slipping through at about 1 in
    // 256 would almost surely show.
    NonZeroRandomGenerator g = new NonZeroRandomGenerator(false, "SunJCE", null);
    for (int i = 0; i < 200; i++) {
      byte[] b = new byte[256];
      g.write(b);
      for (byte x : b)
        assertNotEquals(0, x);
    }
  }

  @Test
  void cbcMacEqualsBouncyCastles() throws Exception {
    byte[] key = bytes(16);
    // 20 bytes ends mid-block. 32 is an exact block multiple, where ISO 7816-4 padding still adds
    // a whole block.
    for (int n : new int[] {20, 32}) {
      BlockModeCipher mac = new BlockModeCipher(new AbstractSnowflakeBase() {}, key);
      byte[] data = bytes(n);
      // The data is split across two updates to check buffering between calls.
      mac.update(data, 0, 5);
      mac.update(data, 5, n - 5);
      CBCBlockCipherMac bc = new CBCBlockCipherMac(AESEngine.newInstance(), 64, new ISO7816d4Padding());
      bc.init(new KeyParameter(key));
      bc.update(data, 0, n);
      byte[] want = new byte[8];
      bc.doFinal(want, 0);
      assertEquals(HEX.formatHex(want), HEX.formatHex(mac.doFinal()), n + " bytes");
    }
  }

  @Test
  void legacyCipherStreamsRoundTrip() throws Exception {
    byte[] key = bytes(16), iv = bytes(8), data = bytes(45);
    // OFB needs no padding, so 45 bytes in gives 45 bytes out, matching the JCE XTEA result.
    byte[] ct = new HashingStream(key, iv, 0, 0, 8, 0).doFinal(data, 0, data.length);
    Cipher xtea = Cipher.getInstance("XTEA/OFB/NoPadding", CipherEngine.PROVIDER);
    xtea.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "XTEA"), new IvParameterSpec(iv));
    assertArrayEquals(xtea.doFinal(data), ct);
    assertArrayEquals(data, new HashingStream(key, iv, 0, 0, 8, 0).doFinal(ct, 0, ct.length));

    // Under PKCS#5 padding, 45 bytes become 48 of ciphertext.
    byte[] rc2 = new WordCipherStream(key, iv, 3, 0, 0).doFinal(data, 0, data.length);
    Cipher jce = Cipher.getInstance("RC2/CBC/PKCS5Padding");
    jce.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "RC2"), new IvParameterSpec(iv));
    assertArrayEquals(jce.doFinal(data), rc2);
    WordCipherStream dec = new WordCipherStream(key, iv, 1, 0, 0);
    byte[] out = new byte[48];
    // Only the combined length n + tail.length = 45 is asserted, since update may hold back the
    // last block until padding can be checked.
    int n = dec.update(rc2, 0, 40, out, 0);
    byte[] tail = dec.doFinal(rc2, 40, 8);
    System.arraycopy(tail, 0, out, n, tail.length);
    assertArrayEquals(data, java.util.Arrays.copyOf(out, n + tail.length));
    // 20 bytes is not a multiple of the 8-byte block.
    assertThrows(CryptoException.class, () -> new WordCipherStream(key, iv, 1, 0, 0).doFinal(rc2, 0, 20));
    // a last block without PKCS#7 padding (as a wrong key gives) is refused, as the JDK refuses it
    Cipher raw = Cipher.getInstance("RC2/CBC/NoPadding");
    raw.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "RC2"), new IvParameterSpec(iv));
    // Each value ends a zero block. "00" is a pad of zero, "09" is longer than the block, "80" is
    // far too long, and "0302" claims 2 pad bytes but the one before is 3.
    for (String last : new String[] {"00", "09", "80", "0302"}) {
      byte[] bad = raw.doFinal(HEX.parseHex("0000000000000000".substring(last.length()) + last));
      assertThrows(CryptoException.class, () -> new WordCipherStream(key, iv, 1, 0, 0).doFinal(bad, 0, 8), last);
    }
  }

  @Test
  void rsaEncryptsSignsAndVerifies() throws Exception {
    RsaCipherWrapper rsa = new RsaCipherWrapper();
    KeyData keys = rsa.generateKey(1024);
    rsa.setKey(keys);
    byte[] msg = "pay 10 to bob".getBytes();
    byte[] ct = rsa.crypt(msg, true, null, null, null);
    assertArrayEquals(msg, rsa.crypt(ct, false, null, null, null));
    // A 1024-bit modulus gives 128-byte raw output.
    assertEquals(128, rsa.cryptRaw(msg, true, null, null, null).length);

    byte[] digest = MessageDigest.getInstance("SHA-256").digest(msg);
    // The wrapper signs the digest while JCA hashes the message itself, so both must agree on the
    // PKCS#1 v1.5 encoding.
    byte[] sig = rsa.sign(digest, null, true, SHA256, 0, true);
    Signature jca = Signature.getInstance("SHA256withRSA");
    jca.initVerify(keys.publicKey);
    jca.update(msg);
    assertTrue(jca.verify(sig));
    assertTrue(rsa.verify(sig, digest, SHA256, false, null, 0, false));
    assertTrue(rsa.verifyStream(sig, new ByteArrayInputStream(msg), SHA256, false, 0));
    // The bit is flipped and then restored, so the PSS signing below uses the true digest.
    digest[0] ^= 1;
    assertFalse(rsa.verify(sig, digest, SHA256, false, null, 0, false));
    digest[0] ^= 1;

    // With the last flag false, the same call yields PSS with SHA-256, MGF1, a 32-byte salt and
    // trailer 1, as the JCA check below requires.
    byte[] pss = rsa.sign(digest, null, true, SHA256, 0, false);
    Signature jpss = Signature.getInstance("RSASSA-PSS");
    jpss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
    jpss.initVerify(keys.publicKey);
    jpss.update(msg);
    assertTrue(jpss.verify(pss));
    // The salt length is passed as the string "32".
    assertTrue(rsa.verify(pss, digest, SHA256, true, "32", 0, true));

    // components without the CRT values give the same keys
    RSAPrivateCrtKey k = (RSAPrivateCrtKey) keys.privateKey;
    RsaKeyData data = new RsaKeyData();
    data.modulus = k.getModulus();
    data.publicExponent = ((RSAPublicKey) keys.publicKey).getPublicExponent();
    data.privateExponent = k.getPrivateExponent();
    data.primeP = k.getPrimeP();
    data.primeQ = k.getPrimeQ();
    RsaCipherWrapper rsa2 = new RsaCipherWrapper();
    rsa2.setKey(data);
    // setKey fills in the CRT coefficient from p and q.
    assertEquals(k.getCrtCoefficient(), data.crtCoefficient);
    assertEquals(1024, data.getBitLength());
    assertArrayEquals(msg, rsa2.crypt(ct, false, null, null, null));
    // Key data with no components is refused.
    assertThrows(DriverException.class, () -> rsa2.setKey(new RsaKeyData()));
  }

  @Test
  void dsaSignsAndVerifies() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
    g.initialize(2048);
    KeyPair pair = g.generateKeyPair();
    KeyData keys = new KeyData();
    keys.publicKey = pair.getPublic();
    keys.privateKey = pair.getPrivate();
    DsaSigner dsa = new DsaSigner();
    dsa.init(keys);
    byte[] data = "signed text".getBytes();
    // JCA verifies this too, so the signature must be in the DER form JCA expects.
    byte[] sig = dsa.sign(data, "SHA256", 0);
    assertTrue(dsa.verify(sig, data, "SHA256"));
    Signature jca = Signature.getInstance("SHA256withDSA");
    jca.initVerify(pair.getPublic());
    jca.update(data);
    assertTrue(jca.verify(sig));
    assertFalse(dsa.verify(sig, "other text".getBytes(), "SHA256"));
  }

  @Test
  void digestsEqualMessageDigest() throws Exception {
    byte[] a = "abc".getBytes(), b = bytes(100);
    DigestHasher h = new DigestHasher();
    // The name is given in this class's style; the JDK name is "SHA3-256".
    h.initialize("sha3_256");
    h.update(a, 0, a.length, false);
    h.update(b, 0, b.length, true);
    MessageDigest md = MessageDigest.getInstance("SHA3-256");
    md.update(a);
    byte[] want = md.digest(b);
    assertArrayEquals(want, h.getDigest());
    // A copy taken after the final update yields the same digest.
    assertArrayEquals(want, h.copy().getDigest());
    // After reset, no earlier input leaks into the next digest.
    h.reset();
    h.update(a, 0, a.length, true);
    assertArrayEquals(MessageDigest.getInstance("SHA3-256").digest(a), h.getDigest());
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(b), new Sha256Digest(b).getDigest());
    assertTrue(DigestHasher.isSupported("sha512/256"));
    assertFalse(DigestHasher.isSupported("sha999"));
  }

  @Test
  void mlKemSizesAreFips203s() throws Exception {
    // The columns are variant, encapsulation key size, decapsulation key size and ciphertext size.
    int[][] sizes = {{512, 800, 1632, 768}, {768, 1184, 2400, 1088}, {1024, 1568, 3168, 1568}};
    for (int[] s : sizes) {
      MlKemParameters p = MlKemParameters.forVariant(s[0]);
      assertEquals(s[1], p.encapsulationKeySize);
      assertEquals(s[2], p.decapsulationKeySize);
      assertEquals(s[3], p.ciphertextSize);
    }
    // 600 is not a listed variant.
    assertThrows(CryptoException.class, () -> MlKemParameters.forVariant(600));
  }
}
