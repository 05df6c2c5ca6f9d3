/*
 * Evaluates STRING_COMPARE on two strings, with an optional third argument as an ignore-case flag
 * that defaults to false. A null first argument with a non-null second returns 1, the reverse
 * returns -1, and two nulls return 0; otherwise both are compared as strings.
 */
package DradaTix;

/**
 * The Compare Strings Function
 * 
 */
public class StringCompareFunction
  extends ScalarFunction
{
  public StringCompareFunction()
  {
    super("STRING_COMPARE", 4, 2, 3);
  }

  @Override
  public Object evaluate(EvaluationContext context, Object[] args)
    throws Exception
  {
    boolean ignoreCase = false;
    if (args.length > 2)
      ignoreCase = StringUtils.toBoolean((String)args[2], false);
    if (isNullValue(args[0]) && !isNullValue(args[1]))
      return 1;
    if (!isNullValue(args[0]) && isNullValue(args[1]))
      return -1;
    if (isNullValue(args[0]) && isNullValue(args[1]))
      return 0;
    if (ignoreCase)
      return StringUtils.compareStrings(
        ValueConverter.asString(args[0], ""), ValueConverter.asString(args[1], ""), true);
    else
      return StringUtils.compareStrings(
        ValueConverter.asString(args[0], ""), ValueConverter.asString(args[1], ""), false);
  }
}
