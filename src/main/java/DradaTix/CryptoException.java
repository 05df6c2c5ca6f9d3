package DradaTix;

/** Checked error of the cipher, digest and key classes. */
public class CryptoException extends Exception {
  public CryptoException(String message) {
    super(message);
  }
}
