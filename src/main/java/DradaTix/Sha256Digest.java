/*
 * A MessageHasher fixed to the algorithm name SHA256 and optionally seeded with initial data; the
 * no-argument constructor passes null.
 */
package DradaTix;

public class Sha256Digest extends MessageHasher {
  public Sha256Digest() throws CryptoException {
    this(null);
  }

  public Sha256Digest(byte[] data) throws CryptoException {
    super("SHA256", data);
  }
}
