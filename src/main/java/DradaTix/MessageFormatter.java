package DradaTix;

public interface MessageFormatter
{
  /** Replaces each {n} of the pattern with the n-th parameter; quotes are kept as they are. */
  static String format(String message, Object... parameters)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < message.length(); i++)
    {
      int end = message.indexOf('}', i);
      // A brace whose content is empty, not all digits, or past the last parameter is copied as
      // is. With one parameter "x", "{0}-{5}" gives "x-{5}".
      if (message.charAt(i) == '{' && end > i + 1 && message.substring(i + 1, end).chars().allMatch(Character::isDigit)
          && Integer.parseInt(message.substring(i + 1, end)) < parameters.length)
      {
        sb.append(parameters[Integer.parseInt(message.substring(i + 1, end))]);
        i = end;
      }
      else
        sb.append(message.charAt(i));
    }
    return sb.toString();
  }
}
