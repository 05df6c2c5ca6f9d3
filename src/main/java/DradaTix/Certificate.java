/*
 * Loads one certificate and its private key from a key store described by type, location and
 * password. Types 2 and 3 are read as PKCS#12, 4 and 5 as JKS, and 6 and 7 as PEM text. The
 * certificate kept is the first whose subject and issuer both contain the configured filters.
 * getSubjectName loads on first use. load fails with code 280 when the type is out of range, the
 * store cannot be read, or nothing matches.
 */
package DradaTix;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * A certificate in a key store: the store (type code as KeyStoreWrapper.setStoreType; PFX, JKS and PEM
 * files and blobs, a blob being the location text, base64 for PFX and JKS), its password and the entry's
 * subject and issuer (parts of the names; "*" or empty: any); load() reads the X.509 certificate and its private key.
 */
class Certificate {
  /**
   * Defaults to 2, a PKCS#12 file; load describes the other codes.
   */
  private int storeType = 2;
  private String location = "", subject = "", issuer = "", extOptions = "";
  private byte[] password = Constants.EMPTY_BYTES;
  /**
   * Both are set by load; key may stay null when the matching entry or the PEM text holds no key.
   */
  X509Certificate cert;
  PrivateKey key;

  Certificate() {
  }

  Certificate(int storeType, String location, String password, String subject) {
    this(storeType, location, password, subject, "");
  }

  Certificate(int storeType, String location, String password, String subject, String extOptions) {
    this.storeType = storeType;
    this.location = location;
    // A null password becomes empty; the string is encoded with the platform default charset.
    this.password = password == null ? Constants.EMPTY_BYTES : password.getBytes();
    this.subject = subject;
    this.extOptions = extOptions;
  }

  void setPassword(byte[] password) {
    this.password = password;
  }

  String getSubject() {
    return subject;
  }

  /** The loaded certificate's subject DN. */
  String getSubjectName() {
    if (cert == null)
      load();
    return cert.getSubjectX500Principal().getName();
  }

  void setSubject(String subject) {
    this.subject = subject;
  }

  void setStoreType(int storeType) {
    this.storeType = storeType;
  }

  void setIssuer(String issuer) {
    this.issuer = issuer;
  }

  private boolean wanted(X509Certificate c) {
    return matches(c.getSubjectX500Principal().getName(), subject) && matches(c.getIssuerX500Principal().getName(), issuer);
  }

  /**
   * Case-insensitive containment: a subject filter of "test" matches "CN=Test Server,O=Example",
   * and an empty or "*" filter matches any name.
   */
  private static boolean matches(String name, String part) {
    return StringUtils.isNullOrEmpty(part) || part.equals("*") || StringUtils.containsIgnoreCase(name, part);
  }

  void load() {
    if (storeType < 2 || storeType > 7)
      throw new DriverException(280, "Store type " + storeType + " is not supported.");
    try {
      // Even codes read the file at location; 7 takes the location text itself as PEM; 3 and 5
      // decode the location text.
      byte[] data = storeType % 2 == 0 ? Files.readAllBytes(Path.of(location))
          : storeType == 7 ? location.getBytes() : StringUtils.decodeBytes(location);
      // Cleared so that a failed or unmatched search leaves no earlier result behind.
      cert = null;
      key = null;
      if (storeType >= 6) {
        PEMParser pem = new PEMParser(new StringReader(new String(data)));
        JcaPEMKeyConverter keys = new JcaPEMKeyConverter();
        // Once a wanted certificate is kept, later certificates are skipped. Each key object met
        // replaces the key, so the last key in the text wins.
        for (Object o; (o = pem.readObject()) != null;) {
          if (o instanceof X509CertificateHolder && cert == null) {
            X509Certificate c = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) o);
            // An unwanted certificate leaves cert null, so the next certificate in the text is
            // tried.
            cert = wanted(c) ? c : null;
          } else if (o instanceof PEMKeyPair)
            key = keys.getKeyPair((PEMKeyPair) o).getPrivate();
          else if (o instanceof PEMEncryptedKeyPair)
            key = keys.getKeyPair(((PEMEncryptedKeyPair) o).decryptKeyPair(
                new JcePEMDecryptorProviderBuilder().setProvider(CipherEngine.PROVIDER).build(new String(password).toCharArray()))).getPrivate();
          else if (o instanceof PrivateKeyInfo)
            key = keys.getPrivateKey((PrivateKeyInfo) o);
          else if (o instanceof PKCS8EncryptedPrivateKeyInfo)
            key = keys.getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) o).decryptPrivateKeyInfo(
                new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(CipherEngine.PROVIDER).build(new String(password).toCharArray())));
        }
      } else {
        KeyStore ks = KeyStore.getInstance(storeType <= 3 ? "PKCS12" : "JKS");
        // The same password opens the store and each key entry.
        char[] pwd = new String(password).toCharArray();
        ks.load(new ByteArrayInputStream(data), pwd);
        // Aliases are tried in the store's enumeration order, and the first wanted certificate
        // ends the search.
        for (String alias : Collections.list(ks.aliases())) {
          X509Certificate c = (X509Certificate) ks.getCertificate(alias);
          if (c != null && wanted(c)) {
            cert = c;
            key = (PrivateKey) ks.getKey(alias, pwd);
            break;
          }
        }
      }
    } catch (Exception e) {
      // Any parse, decrypt or I/O failure is wrapped with code 280.
      throw new DriverException(e, 280, "Could not load the certificate store: " + e.getMessage());
    }
    // Also reached when the store loaded but no entry passed the subject and issuer filters.
    if (cert == null)
      throw new DriverException(280, "No certificate with subject '" + subject + "' was found.");
  }
}
