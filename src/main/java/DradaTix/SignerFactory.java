package DradaTix;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;

/** The digest algorithms, certificates and RSA SignerInfos (PKCS#1 v1.5 or PSS) of CMS SignedData. */
final class SignerFactory {
  /** Hash names by the hash type of CmsSigningInputStream. */
  private static final String[] HASHES = {"", "sha1", "md5", "sha224", "sha256", "sha384", "sha512"};

  private SignerFactory() {
  }

  static AlgorithmIdentifier getDigestAlgorithm(int hashType) {
    AlgorithmIdentifier a = new AlgorithmIdentifier();
    a.oid = OidMapper.hashNameToOid(hashType > 0 && hashType < HASHES.length ? HASHES[hashType] : "none");
    a.parameters.setPresent(false);
    return a;
  }

  static CertificateInfo getCertificateInfo(Certificate cert) {
    if (cert.cert == null)
      cert.load();
    X509Certificate c = cert.cert;
    DerWriter w = new DerWriter();
    w.write(c.getIssuerX500Principal().getEncoded());
    w.writeTagged(2, c.getSerialNumber().toByteArray());
    w.wrap(48);
    CertificateInfo info = new CertificateInfo();
    info.decode(w.toByteArray());
    return info;
  }

  /** Adds the certificate (encapsulate is not used). */
  static void addCertificate(CertificateSet set, Certificate cert, CertificateInfo info, boolean encapsulate) {
    try {
      Asn1Element e = new Asn1Element();
      e.decode(cert.cert.getEncoded());
      set.add(e);
    } catch (java.security.cert.CertificateEncodingException e) {
      throw new DriverException(e);
    }
  }

  /**
   * A SignerInfo over the content's hash: with signed attributes (content type, empty for id-data, and message
   * digest) the signature covers them, else the hash itself. validateChain checks the certificate's dates; the
   * detached, flags and filter arguments are not used.
   */
  static Asn1Element signerInfo(byte[] hash, AlgorithmIdentifier digest, boolean detached, CertificateInfo info,
      Certificate cert, boolean signedAttributes, boolean validateChain, int flags, String contentType,
      DataFilter attributeFilter, DataFilter filter, boolean pss) {
    try {
      if (validateChain)
        cert.cert.checkValidity();
      DerWriter w = new DerWriter();
      w.writeInt(1);
      info.encode(w);
      digest.encode(w);
      byte[] signed = hash;
      if (signedAttributes) {
        DerWriter a = new DerWriter();
        a.begin(48);
        a.writeOid(6, "1.2.840.113549.1.9.3");
        a.begin(49);
        a.writeOid(6, contentType.isEmpty() ? "1.2.840.113549.1.7.1" : contentType);
        a.end();
        a.end();
        a.begin(48);
        a.writeOid(6, "1.2.840.113549.1.9.4");
        a.begin(49);
        a.writeBytes(hash);
        a.end();
        a.end();
        a.wrap(49);
        byte[] attrs = a.toByteArray();
        signed = MessageDigest.getInstance(digest.oid).digest(attrs);
        attrs[0] = (byte) 0xa0;
        w.write(attrs);
      }
      AlgorithmIdentifier algorithm = new AlgorithmIdentifier();
      algorithm.oid = pss ? "1.2.840.113549.1.1.10" : "1.2.840.113549.1.1.1";
      if (pss)
        algorithm.parameters = new EncryptedEnvelope(digest.oid, digest.oid, -1);
      algorithm.encode(w);
      KeyData key = new KeyData();
      key.privateKey = cert.key;
      PublicKeyEngine engine = new PublicKeyEngine("RSA", null);
      engine.setKey(key);
      w.writeBytes(engine.sign(signed, null, true, digest.oid, 0, !pss));
      w.wrap(48);
      Asn1Element e = new Asn1Element();
      e.decode(w.toByteArray());
      return e;
    } catch (Exception e) {
      throw new DriverException(e, 281, "Signing failed: " + e.getMessage());
    }
  }
}
