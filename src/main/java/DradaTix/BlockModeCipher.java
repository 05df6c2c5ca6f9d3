package DradaTix;

public class BlockModeCipher extends BufferingDecoder {
  private BlockModeCipher() {}

  public BlockModeCipher(AbstractSnowflakeBase cipher, byte[] key) throws CryptoException {
    this(cipher, key, new byte[16], cipher.getBlockSize()/2, 3);
  }
  
  public BlockModeCipher(AbstractSnowflakeBase cipher, byte[] key, byte[] iv, int offset, int bufferingMode) throws CryptoException {
    this.offset = offset;
    this.cipher = cipher;
    this.cipher.setMode(1);
    this.cipher.setPadding(bufferingMode);
    this.key = key;
    this.iv = iv;
    buffer3 = new byte[cipher.getBlockSize() / 8];
    resetState();
  }
  
  @Override
public void resetState() throws CryptoException {
    bufferPos = 0;
    for (int i = 0; i < buffer3.length; i++) {
      buffer3[i] = 0;
    }
    if (engine == null || !engine.isReusable())
      engine = cipher.createEngine(key, iv);
  }

public void updateByte(byte b) throws CryptoException {
    if (bufferPos == buffer3.length) {
      try {
        engine.update(buffer3, 0, buffer3.length, buffer3, 0);
      } catch (Exception e) {
        throw new CryptoException(e.toString());
      }
      bufferPos = 0;
    }
    buffer3[bufferPos++] = b;
  }

  @Override
protected void consume(byte[] src, int startIndex, int length) throws CryptoException {
    int blockLength = buffer3.length;
    int avail = blockLength - bufferPos;
    if (length > avail) {
      System.arraycopy(src, startIndex, buffer3, bufferPos, avail);
      try {
        engine.update(buffer3, 0, blockLength, buffer3, 0);
      } catch (Exception e) {
        throw new CryptoException(e.toString());
      }
      bufferPos = 0;
      length -= avail;
      startIndex += avail;
      while (length > blockLength) {
        try {
          engine.update(src, startIndex, blockLength, buffer3, 0);
          length -= blockLength;
          startIndex += blockLength;
        } catch (Exception e) {
          throw new CryptoException(e.toString());
        }
      } 
    } 
    System.arraycopy(src, startIndex, buffer3, bufferPos, length);
    bufferPos += length;
  }

  @Override
protected byte[] finish() throws CryptoException {
    byte[] result;
    try {
      result = engine.doFinal(buffer3, 0, bufferPos);
    } catch (Exception e) {
      throw new CryptoException(e.toString());
    } 
    byte[] result2 = new byte[offset / 8];
    System.arraycopy(result, result.length - cipher.getBlockSize() / 8, result2, 0, result2.length);
    result = result2;
    resetState();
    return result;
  }

  private AbstractSnowflakeBase cipher;
  private CipherEngine engine;
  private byte[] key;
  private byte[] iv;
  private byte[] buffer3;
  private int bufferPos;
}
