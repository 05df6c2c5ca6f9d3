package DradaTix;

/**
 * <p>The EDI Message Section Category</p>
 * 
 */
public enum MessageCategory
{
  /**
   * The declaration order sets ordinal() and compareTo(), so keep it when adding constants.
   */
  INFO,
  ACTION,
  WARNING,
  SLICE,
  COMMENTS;
}
