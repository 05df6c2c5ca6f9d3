/*
 * Holds the delimiter characters used to split and escape EDIFACT text, with 0 meaning a delimiter
 * is not set. The predicates compare a character against the stored values and fall back when one
 * is 0: an unset segment terminator matches CR or LF, and an unset sub-component separator reuses
 * the field separator. escapeInto uses the special-character test to put the release character
 * before each delimiter.
 */
package DradaTix;

/**
 * EDIFACT delimiter definitions
 * 
 */
public class EdifactDelimiters
  extends BaseDelimiters
{
  private char segmentTerminator;
  private char fieldSeparator;
  private char componentSeparator;
  private char decimalMark;
  private char repetitionSeparator;
  private char releaseCharacter;
  private char subComponentSeparator;

  public EdifactDelimiters()
  {
    reset();
  }

  /**
   * Zeroes every delimiter, so isUnset is true afterwards.
   */
  public void reset()
  {
    segmentTerminator = 0;
    fieldSeparator = 0;
    componentSeparator = 0;
    decimalMark = 0;
    repetitionSeparator = 0;
    releaseCharacter = 0;
    subComponentSeparator = 0;
  }

  public char getReleaseCharacter()
  {
    return releaseCharacter;
  }

  public void setReleaseCharacter(char character)
  {
    releaseCharacter = character;
  }

  public char getRepetitionSeparator()
  {
    return repetitionSeparator;
  }

  public void setRepetitionSeparator(char separator)
  {
    repetitionSeparator = separator;
  }

  public char getComponentSeparator()
  {
    return componentSeparator;
  }

  public void setComponentSeparator(char separator)
  {
    componentSeparator = separator;
  }

  public char getDecimalMark()
  {
    return decimalMark;
  }

  public void setDecimalMark(char mark)
  {
    decimalMark = mark;
  }

  public char getFieldSeparator()
  {
    return fieldSeparator;
  }

  public void setFieldSeparator(char separator)
  {
    fieldSeparator = separator;
  }

  public char getSegmentTerminator()
  {
    return segmentTerminator;
  }

  public void setSegmentTerminator(char terminator)
  {
    segmentTerminator = terminator;
  }

  public char getSubComponentSeparator()
  {
    // Predicates built on this getter therefore also treat the field separator as the
    // sub-component separator when none is set.
    return (subComponentSeparator == 0 ? getFieldSeparator() : subComponentSeparator);
  }

  public void setSubComponentSeparator(char separator)
  {
    subComponentSeparator = separator;
  }

  public boolean isDataSeparator(char c)
  {
    // isSeparator adds the component separator to these, and isAnyDelimiter adds the decimal mark
    // on top.
    return isSegmentTerminator(c) || c == getFieldSeparator() || c == getRepetitionSeparator()
      || c == getSubComponentSeparator();
  }

  public boolean isSeparator(char c)
  {
    return isComponentSeparator(c) || isDataSeparator(c);
  }

  public boolean isAnyDelimiter(char c)
  {
    return isDecimalMark(c) || isSeparator(c);
  }

  public boolean isSegmentTerminator(char c)
  {
    // Example: with the terminator at 0, both '\r' and '\n' return true.
    return (c == getSegmentTerminator()
      || (getSegmentTerminator() == 0 && (c == '\r' || c == '\n')));
  }

  public boolean isReleaseCharacter(char c)
  {
    return (c == getReleaseCharacter());
  }

  public boolean isComponentSeparator(char c)
  {
    return (c == getComponentSeparator());
  }

  public boolean isDecimalMark(char c)
  {
    return (c == getDecimalMark());
  }

  /**
   * Compares with the raw terminator, so CR and LF are not special when it is unset, and the
   * decimal mark is never special.
   */
  public boolean isSpecialCharacter(char c)
  {
    return (c == getSegmentTerminator())
      || (c == getFieldSeparator())
      || (c == getRepetitionSeparator())
      || (c == getReleaseCharacter())
      || (c == getComponentSeparator())
      || (c == getSubComponentSeparator());

  }

  public boolean isUnset()
  {
    // Reads the fields directly, so the sub-component fallback to the field separator does not
    // count as set.
    return (segmentTerminator == 0 && fieldSeparator == 0 && componentSeparator == 0
      && decimalMark == 0 && repetitionSeparator == 0 && releaseCharacter == 0 &&
      subComponentSeparator == 0);
  }

  /**
   * Example: with release '?' and component separator ':', "a:b" appends "a?:b", and null content
   * appends nothing. A special character with no release character set throws error 1099 after the
   * preceding characters have already been appended.
   */
  public void escapeInto(String content, StringBuilder buffer)
  {
    if (content == null)
      return;
    for (int i = 0, len = content.length(); i < len; i++)
    {
      char c = content.charAt(i);
      if (isSpecialCharacter(c))
      {
        if (getReleaseCharacter() == 0)
        {
          String error =
            "A delimiter is present in the document (" + c + "), but no release character has "
              + "been set, or this standard does not support it. If the standard allows for a "
              + "release character, define it, or remove the delimiter (" + c + ") from the "
              + "values to translate this document.";

          throw new DriverException(1099, error);
        }
        buffer.append(getReleaseCharacter());
      }
      buffer.append(c);
    }
  }

  public void copyFrom(EdifactDelimiters other)
  {
    // Copies the fields directly, so a 0 sub-component separator stays 0 instead of taking the
    // fallback.
    super.copyFrom(other);
    segmentTerminator = other.segmentTerminator;
    fieldSeparator = other.fieldSeparator;
    componentSeparator = other.componentSeparator;
    decimalMark = other.decimalMark;
    repetitionSeparator = other.repetitionSeparator;
    releaseCharacter = other.releaseCharacter;
    subComponentSeparator = other.subComponentSeparator;
  }
}
