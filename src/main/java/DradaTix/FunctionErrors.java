/*
 * Builds FunctionException values, either from a message formatted with arguments or by wrapping
 * another exception.
 */
package DradaTix;

/**
 * Builds the FunctionExceptions of the formatter functions.
 */
public final class FunctionErrors
{
  public static FunctionException create(String function, String message, Object... args)
  {
    return new FunctionException(function, MessageFormatter.format(message, args));
  }

  public static FunctionException wrap(Exception e)
  {
    // The simple class name becomes the source, e.g. "IOException: ..."; a null message shows as
    // "null".
    return new FunctionException(e.getClass().getSimpleName(), e.getMessage(), e);
  }
}
