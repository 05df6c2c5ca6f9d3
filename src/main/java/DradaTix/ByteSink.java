package DradaTix;

/**
 * Subclasses supply write; each call hands over one buffer of bytes.
 */
public abstract class ByteSink {
  /**
   * A write method.
   *
   * @param data is the data buffer to be written.
   */
  public abstract void write(byte[] data);
}
