/*
 * Callback that receives a run of count characters starting at offset in chars; it may throw any
 * exception.
 */
package DradaTix;

public interface CharListener
{
  void onChars(char[] chars, int offset, int count) throws Exception;
}
