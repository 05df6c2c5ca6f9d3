/*
 * Decodes bytes that arrive in chunks into characters and hands them to a listener one buffer at a
 * time. Bytes left over at the end of a chunk, such as the start of a split multi-byte sequence,
 * are kept in pendingBytes and put in front of the next chunk. Chunks must therefore be fed in
 * order, with reset called between independent streams.
 */
package DradaTix;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

public final class StreamTextDecoder
{
  private CharBuffer charBuffer;
  private CharsetDecoder decoder;
  private char replacementChar;
  private CharListener listener;
  private byte[] pendingBytes;

  public StreamTextDecoder(int bufferSize, CharListener listener)
  {
    this(bufferSize, "utf-8", null, listener);
  }

  public StreamTextDecoder(int bufferSize, String encoding, String replace, CharListener listener)
  {
    charBuffer = CharBuffer.allocate(bufferSize);
    decoder = Charset.forName(encoding).newDecoder();
    // Without a replacement string, malformed or unmappable input is an error, reported as
    // FunctionException; otherwise such input is replaced by the given string.
    if (StringUtils.isNullOrEmpty(replace))
    {
      decoder.onMalformedInput(CodingErrorAction.REPORT);
      decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
    }
    else
    {
      decoder.onMalformedInput(CodingErrorAction.REPLACE);
      decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
      decoder.replaceWith(replace);
    }
    // replacementChar is set only for UTF-8 with a replacement; flushChars then also rewrites
    // U+FFFD in the decoded output to the first replacement character.
    if (StringUtils.equalsIgnoreCase(encoding, "utf-8") && !StringUtils.isNullOrEmpty(replace))
      replacementChar = replace.charAt(0);
    decoder.reset();
    this.listener = listener;
  }

  public void decodeBytes(byte[] bytes, int offset, int count)
    throws Exception
  {
    try
    {
      ByteBuffer byteBuffer = null;
      if (pendingBytes != null)
      {
        // Leftover bytes are joined with the new chunk in a fresh buffer; for example, the first
        // byte of a two-byte UTF-8 character from the previous call followed by this call's bytes.
        byteBuffer = ByteBuffer.allocate(pendingBytes.length + count);
        byteBuffer.put(pendingBytes);
        byteBuffer.put(bytes, offset, count);
        byteBuffer.rewind();
      }
      else
      {
        byteBuffer = ByteBuffer.wrap(bytes, offset, count);
      }
      CoderResult result;
      do
      {
        charBuffer.clear();
        // endOfInput is false, so an incomplete trailing sequence stays in byteBuffer instead of
        // being treated as malformed. An overflow loops again after the full buffer is flushed.
        result = decoder.decode(byteBuffer, charBuffer, false);
        if (result.isError())
          result.throwException();
        flushChars();
      } while (!result.isUnderflow());
      if (byteBuffer.remaining() > 0)
      {
        pendingBytes = new byte[byteBuffer.remaining()];
        byteBuffer.get(pendingBytes);
      }
      else
      {
        pendingBytes = null;
      }
    }
    catch (CharacterCodingException ex)
    {
      throw new FunctionException("TextDecoder", "Unable to translate bytes from specified code page using encoding "
        + decoder.charset().name(), ex);
    }
  }

  public void reset()
  {
    pendingBytes = null;
    decoder.reset();
  }

  private boolean hasReplacement()
  {
    return replacementChar != 0;
  }

  private void flushChars()
    throws Exception
  {
    // flip exposes the decoded characters, and the listener receives the reused backing array, so
    // it has to copy any characters it keeps beyond the call.
    charBuffer.flip();
    if (listener != null && charBuffer.remaining() > 0)
    {
      char[] chars = charBuffer.array();
      int offset = charBuffer.arrayOffset();
      int count = charBuffer.remaining();
      for (int i = 0; hasReplacement() && i < count; i++)
      {
        if (chars[i + offset] == '\uFFFD')
          chars[i + offset] = replacementChar;
      }
      listener.onChars(chars, offset, count);
    }
    charBuffer.clear();
  }
}
