/*
 * Runs RSA or DSA operations through the Java security API on the KeyData the engine holds:
 * encryption with its public key, decryption with its private key, signatures over a ready digest
 * or over raw data, and key pair generation. Every crypt, sign and verify call reads the key
 * field, so setKey or generateKey(true) must come first. Digest signatures use NONEwithRSA, so for
 * PKCS#1 v1.5 this class wraps the digest in a DER DigestInfo itself; PSS goes through
 * CipherEngine.PROVIDER, with the hash found from its OID. Checked failures are rethrown as
 * CryptoException carrying the exception's text.
 */
package DradaTix;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

/**
 * RSA or DSA over java.security: encryption with the public key and decryption with the private one,
 * signatures over a given digest (PKCS#1 v1.5 or PSS, the hash named by its OID) or over data with a hash,
 * key generation. The key and cipherType arguments of crypt, version and outputLen are not used.
 */
class PublicKeyEngine {
  /**
   * algorithm names the KeyPairGenerator, the default cipher and the family used for data
   * signatures. provider is only passed to KeyData.validate.
   */
  private final String algorithm, provider;
  private KeyData key;
  /**
   * Size in bits for generated keys; 2048 unless setKeySize changes it.
   */
  private int keySize = 2048;

  PublicKeyEngine(String algorithm, String provider) {
    this.algorithm = algorithm;
    this.provider = provider;
  }

  void setKey(KeyData key) {
    // Validation runs before the assignment, so if validate throws, the current key stays.
    key.validate(provider);
    this.key = key;
  }

  void setKeySize(int keySize) {
    this.keySize = keySize;
  }

  /** A new key pair; it becomes this engine's key when {@code use} is set. */
  KeyData generateKey(boolean use) throws CryptoException {
    try {
      KeyPairGenerator g = KeyPairGenerator.getInstance(algorithm);
      // Only the size is given, so the algorithm's default parameters and randomness apply.
      g.initialize(keySize);
      KeyPair pair = g.generateKeyPair();
      KeyData k = new KeyData();
      k.publicKey = pair.getPublic();
      k.privateKey = pair.getPrivate();
      if (use)
        key = k;
      return k;
    } catch (GeneralSecurityException e) {
      throw new CryptoException(e.toString());
    }
  }

  /** Nothing is kept between calls. */
  void reset() {
  }

  byte[] crypt(byte[] in, boolean encrypt, byte[] key1, String transformation, String cipherType) throws CryptoException {
    // Without a transformation the default is ECB with PKCS#1 v1.5 padding, e.g.
    // RSA/ECB/PKCS1Padding.
    return run(StringUtils.isNullOrEmpty(transformation) ? algorithm + "/ECB/PKCS1Padding" : transformation, in, encrypt);
  }

  byte[] cryptRaw(byte[] in, boolean encrypt, byte[] key1, String transformation, String cipherType) throws CryptoException {
    // Raw mode ignores the transformation argument and adds no padding, so the caller must supply
    // input already padded.
    return run(algorithm + "/ECB/NoPadding", in, encrypt);
  }

  byte[] processStream(String transformation, InputStream in, boolean encrypt, int outputLen) throws CryptoException {
    try {
      // The whole stream is read into memory and handled in one crypt call with the default cipher
      // type.
      return crypt(in.readAllBytes(), encrypt, null, transformation, null);
    } catch (java.io.IOException e) {
      throw new CryptoException(e.toString());
    }
  }

  private byte[] run(String transformation, byte[] in, boolean encrypt) throws CryptoException {
    try {
      Cipher c = Cipher.getInstance(transformation);
      // The direction picks the key: encryption uses the public key and decryption the private
      // key.
      if (encrypt)
        c.init(Cipher.ENCRYPT_MODE, key.publicKey);
      else
        c.init(Cipher.DECRYPT_MODE, key.privateKey);
      return c.doFinal(in);
    } catch (GeneralSecurityException e) {
      throw new CryptoException(e.toString());
    }
  }

  byte[] sign(byte[] digest, String transformation, boolean encrypt, String oid, int version, boolean pkcs15) throws CryptoException {
    try {
      // For PSS, that is when pkcs15 is false, the salt length equals the digest length, e.g. 32
      // bytes for a SHA-256 digest.
      Signature s = digestSignature(oid, !pkcs15, digest.length);
      s.initSign(key.privateKey);
      // NONEwithRSA signs its input exactly as given, so PKCS#1 v1.5 needs the DigestInfo built
      // here, while PSS takes the bare digest.
      s.update(pkcs15 ? digestInfo(oid, digest) : digest);
      return s.sign();
    } catch (Exception e) {
      throw new CryptoException(e.toString());
    }
  }

  boolean verify(byte[] digest, String oid, byte[] signature, boolean pss, String salt, int version, boolean saltIsLength) throws CryptoException {
    try {
      // salt is read as a byte count only when saltIsLength is set; otherwise the salt length is
      // the digest length.
      Signature s = digestSignature(oid, pss, saltIsLength && !StringUtils.isNullOrEmpty(salt) ? Integer.parseInt(salt) : digest.length);
      s.initVerify(key.publicKey);
      s.update(pss ? digest : digestInfo(oid, digest));
      return s.verify(signature);
    } catch (Exception e) {
      throw new CryptoException(e.toString());
    }
  }

  boolean verifyStream(InputStream in, String oid, byte[] signature, boolean pss, int version) throws CryptoException {
    try {
      // oid serves both as the MessageDigest algorithm name and as the OID placed in the
      // DigestInfo. The digest is then checked with the default salt length.
      byte[] digest = MessageDigest.getInstance(oid).digest(in.readAllBytes());
      return verify(digest, oid, signature, pss, null, version, false);
    } catch (Exception e) {
      throw new CryptoException(e.toString());
    }
  }

  private static byte[] digestInfo(String oid, byte[] digest) throws java.io.IOException {
    // DER DigestInfo: the hash OID with NULL parameters, followed by the digest octets.
    return new DigestInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid), DERNull.INSTANCE), digest).getEncoded();
  }

  private static Signature digestSignature(String oid, boolean pss, int saltLength) throws GeneralSecurityException {
    if (!pss)
      return Signature.getInstance("NONEwithRSA");
    // The OID is mapped to a hash name, which is used for both the PSS hash and MGF1.
    String hash = new DefaultAlgorithmNameFinder().getAlgorithmName(new ASN1ObjectIdentifier(oid));
    Signature s = Signature.getInstance("NONEwithRSASSA-PSS", CipherEngine.PROVIDER);
    // Trailer field 1 is the standard PSS trailer byte.
    s.setParameter(new PSSParameterSpec(hash, "MGF1", new MGF1ParameterSpec(hash), saltLength, 1));
    return s;
  }

  /** DSA-style signature of data with a hash, e.g. "SHA256" gives SHA256withDSA. */
  byte[] sign(byte[] data, String hashAlgorithm) throws CryptoException {
    try {
      Signature s = Signature.getInstance(hashAlgorithm + "with" + algorithm);
      s.initSign(key.privateKey);
      s.update(data);
      return s.sign();
    } catch (GeneralSecurityException e) {
      throw new CryptoException(e.toString());
    }
  }

  /**
   * The signer must have used the same hashAlgorithm, since the algorithm name is built the same
   * way as in sign.
   */
  boolean verify(byte[] data, String hashAlgorithm, byte[] signature) throws CryptoException {
    try {
      Signature s = Signature.getInstance(hashAlgorithm + "with" + algorithm);
      s.initVerify(key.publicKey);
      s.update(data);
      return s.verify(signature);
    } catch (GeneralSecurityException e) {
      throw new CryptoException(e.toString());
    }
  }
}
