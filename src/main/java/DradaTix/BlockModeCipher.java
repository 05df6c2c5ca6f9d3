/*
 * Computes a block-cipher MAC. Input is buffered one block at a time and fed to an engine, and
 * finish ends the stream and returns the leading macBits/8 bytes of the last output block.
 * resetState runs in every public constructor and again after each finish, so one instance can
 * compute several MACs in turn.
 */
package DradaTix;

public class BlockModeCipher extends BufferingDecoder {
  /**
   * Not callable outside the class; every public constructor supplies a cipher and key.
   */
  private BlockModeCipher() {}

  public BlockModeCipher(AbstractSnowflakeBase cipher, byte[] key) throws CryptoException {
    // Defaults are a 16-byte zero IV, a MAC half the cipher's block size, and padding mode 3.
    this(cipher, key, new byte[16], cipher.getBlockSize()/2, 3);
  }
  
  public BlockModeCipher(AbstractSnowflakeBase cipher, byte[] key, byte[] iv, int macBits, int padding) throws CryptoException {
    this.macBits = macBits;
    this.cipher = cipher;
    this.cipher.setMode(1);
    this.cipher.setPadding(padding);
    this.key = key;
    this.iv = iv;
    // getBlockSize is in bits, so a 128-bit cipher gives a 16-byte buffer.
    block = new byte[cipher.getBlockSize() / 8];
    resetState();
  }
  
  @Override
public void resetState() throws CryptoException {
    bufferPos = 0;
    for (int i = 0; i < block.length; i++) {
      block[i] = 0;
    }
    // The engine is rebuilt from key and iv only when it is absent or not reusable.
    if (engine == null || !engine.isReusable())
      engine = cipher.createEngine(key, iv);
  }

public void updateByte(byte b) throws CryptoException {
    // A full buffer is encrypted only when another byte arrives, so the last block always stays
    // buffered for doFinal in finish.
    if (bufferPos == block.length) {
      try {
        engine.update(block, 0, block.length, block, 0);
      } catch (Exception e) {
        throw new CryptoException(e.toString());
      }
      bufferPos = 0;
    }
    block[bufferPos++] = b;
  }

  /**
   * Buffers length bytes and encrypts whole blocks as they fill, but keeps the final
   * 1..blockLength bytes in block for finish. With 16-byte blocks, bufferPos 10 and length 40, the
   * first 6 bytes complete and flush the buffer. The loop then encrypts two 16-byte blocks, and
   * the remaining 2 bytes are copied in, leaving bufferPos 2.
   */
  @Override
protected void consume(byte[] src, int startIndex, int length) throws CryptoException {
    int blockLength = block.length;
    int avail = blockLength - bufferPos;
    if (length > avail) {
      System.arraycopy(src, startIndex, block, bufferPos, avail);
      try {
        engine.update(block, 0, blockLength, block, 0);
      } catch (Exception e) {
        throw new CryptoException(e.toString());
      }
      bufferPos = 0;
      length -= avail;
      startIndex += avail;
      while (length > blockLength) {
        try {
          // This block's output is written into block and not kept; only the output of finish is
          // returned.
          engine.update(src, startIndex, blockLength, block, 0);
          length -= blockLength;
          startIndex += blockLength;
        } catch (Exception e) {
          throw new CryptoException(e.toString());
        }
      } 
    } 
    System.arraycopy(src, startIndex, block, bufferPos, length);
    bufferPos += length;
  }

  @Override
protected byte[] finish() throws CryptoException {
    byte[] result;
    try {
      result = engine.doFinal(block, 0, bufferPos);
    } catch (Exception e) {
      throw new CryptoException(e.toString());
    } 
    byte[] mac = new byte[macBits / 8];
    // The MAC is taken from the start of the final output block. With a 16-byte block and macBits
    // 64, it is bytes result.length-16 to result.length-9.
    System.arraycopy(result, result.length - cipher.getBlockSize() / 8, mac, 0, mac.length);
    result = mac;
    resetState();
    return result;
  }

  private AbstractSnowflakeBase cipher;
  private CipherEngine engine;
  private byte[] key;
  private byte[] iv;
  private byte[] block;
  private int bufferPos;
}
