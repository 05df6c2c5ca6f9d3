package DradaTix;

/**
 * String 求长函数。
 */
public class LengthFunction extends AbstractFunction implements SqlFunction
{
  /**
   * 执行函数功能，并返回执行结果。
   * 
   * @param value 要求长度的字符串。
   * @param args 字符串参数列表。
   */
  @Override
  public String evaluate(String value, String[] args) throws FunctionException
  {
    // 空字符串的长度为 0。
    if (StringUtils.isNullOrEmpty(value))
    {
      // Both null and empty input give "0".
      return StringUtils.valueOf(0);
    }
    else
    {
      // This counts UTF-16 chars, so a supplementary character counts as 2.
      return StringUtils.valueOf(value.length());
    }
  }
}
