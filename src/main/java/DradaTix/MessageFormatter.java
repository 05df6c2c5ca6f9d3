package DradaTix;

public interface MessageFormatter
{
  String format(String message, Object... parameters);
}
