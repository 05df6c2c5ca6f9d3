package DradaTix;

/** Base of the delimiter sets; holds nothing of its own to copy. */
public abstract class BaseDelimiters {
  public void copyFrom(EdifactDelimiters other) { }
}
