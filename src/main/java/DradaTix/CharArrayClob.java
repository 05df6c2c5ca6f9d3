/*
 * Exposes a char array through the JDBC Clob interface for reading only: its length, substrings, a
 * character stream over all or part of the array, and an ASCII byte stream of the whole text.
 * Positions are 1-based as in JDBC. checkRange validates them before they are turned into 0-based
 * array offsets. Every writing, searching and truncating method throws an SQLException built by
 * DriverUtils, and free() has nothing to release.
 */
package DradaTix;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * Read-only Clob backed by a char array.
 */
class CharArrayClob implements Clob
{

  /**
   * Held as given and not copied, so later changes to the caller's array show through every read.
   */
  private char[] chars;

  public CharArrayClob(char[] chars)
  {
    this.chars = chars;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.Clob#length()
   */
  @Override
  public long length() throws SQLException
  {
    // Length in characters, which is also the highest valid 1-based position.
    return this.chars.length;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.Clob#getSubString(long, int)
   */
  @Override
  public String getSubString(long pos, int length) throws SQLException
  {
    // Example: for a 10-char array, pos 3 and length 4 pass (offset 2, and 2 + 4 <= 10) and yield
    // the chars at indexes 2 to 5.
    checkRange(pos, length);

    return new String(this.chars, (int) pos - 1, length);
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.Clob#getCharacterStream()
   */
  @Override
  public Reader getCharacterStream() throws SQLException
  {

    // Reads the whole array from the start. Unlike the ranged overload, no checks apply, so an
    // empty array gives an empty reader.
    return new CharArrayReader(this.chars);
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.Clob#getAsciiStream()
   */
  @Override
  public InputStream getAsciiStream() throws SQLException
  {
    String substr = new String(this.chars);
    InputStream result = null;
    try
    {
      result =
          new ByteArrayInputStream(StringUtils.toAsciiBytes(substr));
    }
    catch (Exception e)
    {
    }

    return result;

  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.Clob#position(java.lang.String, long)
   */
  @Override
  public long position(String searchstr, long start) throws SQLException
  {
    throw DriverUtils.createException("position() is not supported."); //$NON-NLS-1$
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.Clob#position(java.sql.Clob, long)
   */
  @Override
  public long position(Clob searchstr, long start) throws SQLException
  {
    throw DriverUtils.createException("position() is not supported."); //$NON-NLS-1$
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.Clob#setString(long, java.lang.String)
   */
  @Override
  public int setString(long pos, String str) throws SQLException
  {
    throw DriverUtils.createException("setString() is not supported."); //$NON-NLS-1$
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.Clob#setString(long, java.lang.String, int, int)
   */
  @Override
  public int setString(long pos, String str, int offset, int len)
      throws SQLException
  {
    throw DriverUtils.createException("setString() is not supported."); //$NON-NLS-1$
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.Clob#setAsciiStream(long)
   */
  @Override
  public OutputStream setAsciiStream(long pos) throws SQLException
  {
    throw DriverUtils.createException("setAsciiStream() is not supported."); //$NON-NLS-1$
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.Clob#setCharacterStream(long)
   */
  @Override
  public Writer setCharacterStream(long pos) throws SQLException
  {
    throw DriverUtils.createException("setCharacterStream() is not supported."); //$NON-NLS-1$
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.Clob#truncate(long)
   */
  @Override
  public void truncate(long len) throws SQLException
  {
    throw DriverUtils.createException("truncate() is not supported."); //$NON-NLS-1$
  }

  /* (non-Javadoc)
   * @see java.sql.Clob#free()
   */
  @Override
  public void free() throws SQLException
  {
  }

  /* (non-Javadoc)
   * @see java.sql.Clob#getCharacterStream(long, long)
   */
  @Override
  public Reader getCharacterStream(long pos, long length) throws SQLException
  {
    checkRange(pos, length);
    // Uses the same 1-based to 0-based shift as getSubString. The long length is narrowed to int
    // after checkRange has bounded the range end by the array size.
    return new CharArrayReader(this.chars, (int) pos - 1, (int) length);
  }

  private void checkRange(long pos, long length) throws SQLException
  {
    // pos 1 maps to index 0.
    int idx = (int) pos - 1;

    // Rejects positions below 1 and positions past the last character. On an empty array every
    // ranged read fails here, since index 0 is already out of range.
    if (idx < 0 || idx >= this.chars.length)
    {
      throw DriverUtils.createException(MessageFormatter.format("{0} out of range: The '{1}' must be between {2} and {3}.", "Index", "pos", 1, this.length()));
    }

    // The range may end exactly at the array end. With 10 chars, pos 8 (index 7) and length 3 give
    // 10, which passes, while length 4 gives 11 and throws.
    if (idx + length > this.chars.length)
    {
      throw DriverUtils.createException(MessageFormatter.format("{0} out of range: The '{1}' must be less than {2}.", "Length", "length", this.chars.length));
    }

  }

}
