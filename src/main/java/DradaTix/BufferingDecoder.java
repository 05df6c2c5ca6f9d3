package DradaTix;

/** Base of the buffering MACs: input goes through consume(), the result comes from finish(). */
abstract class BufferingDecoder {
  /** Result size in bits. */
  protected int macBits;

  public abstract void resetState() throws CryptoException;

  protected abstract void consume(byte[] src, int start, int length) throws CryptoException;

  protected abstract byte[] finish() throws CryptoException;

  /**
   * Hands the slice starting at off, len bytes long, to consume; no buffering happens here.
   */
  public void update(byte[] data, int off, int len) throws CryptoException {
    consume(data, off, len);
  }

  public byte[] doFinal() throws CryptoException {
    return finish();
  }
}
