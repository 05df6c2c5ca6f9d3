package DradaTix;

import java.security.cert.X509Certificate;

/**
 * Key-store side of a sign/encrypt component: keeps the operation settings and the Certificate, loads
 * the store when the key or an attribute is asked for, and logs to its listener.
 */
class KeyStoreEngine {
  boolean initializing;
  private final KeyStoreListener events;
  // settings of the sign/encrypt operation the wrapper sets up
  private boolean active, overwrite, includeCertificate, strict, detached;
  private int flags;
  private byte[] inputData, outputData, keyBytes = Constants.EMPTY_BYTES;
  private String inputFile, outputFile;
  private Certificate certificate = new Certificate();

  KeyStoreEngine(KeyStoreListener events, Object owner) {
    this.events = events;
  }

  void setActive(boolean active) { this.active = active; }
  void setFlags(int flags) { this.flags = flags; }
  void setInputData(byte[] data) { inputData = data; }
  void setOutputData(byte[] data) { outputData = data; }
  void setInputFile(String file) { inputFile = file; }
  void setOutputFile(String file) { outputFile = file; }
  void setKeyBytes(byte[] key) { keyBytes = key; }
  void setOverwrite(boolean overwrite) { this.overwrite = overwrite; }
  void setIncludeCertificate(boolean include) { includeCertificate = include; }
  void setStrict(boolean strict) { this.strict = strict; }
  void setDetached(boolean detached) { this.detached = detached; }

  void setCertificate(Certificate certificate) {
    this.certificate = certificate;
  }

  Certificate getCertificate() {
    return certificate;
  }

  private Certificate loaded() {
    certificate.load();
    events.onLog(2, "Loaded the certificate " + certificate.cert.getSubjectX500Principal().getName());
    return certificate;
  }

  /** The key given with setKeyBytes, else the store entry's private key (PKCS#8). */
  byte[] getKeyData() {
    if (keyBytes.length > 0)
      return keyBytes;
    if (loaded().key == null)
      throw new DriverException(280, "No private key was found in the store.");
    return certificate.key.getEncoded();
  }

  /** Subject, Issuer, SerialNumber (hex), KeyAlgorithm or Encoded (base64) of the certificate. */
  String getAttribute(String name) {
    X509Certificate c = loaded().cert;
    switch (name.toLowerCase()) {
      case "subject": return c.getSubjectX500Principal().getName();
      case "issuer": return c.getIssuerX500Principal().getName();
      case "serialnumber": return c.getSerialNumber().toString(16);
      case "keyalgorithm": return c.getPublicKey().getAlgorithm();
      case "encoded":
        try {
          return StringUtils.base64Encode(c.getEncoded());
        } catch (Exception e) {
          throw new DriverException(e);
        }
      default: throw new DriverException(281, "Unknown attribute: " + name);
    }
  }

  void clear() {
    certificate = new Certificate();
    keyBytes = Constants.EMPTY_BYTES;
  }
}
