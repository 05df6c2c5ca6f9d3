package DradaTix;

/**
 * User-defined function that accepts a condition string and up to two return values and returns one of the return values based on the condition. 
 *
 */
public class ConditionalStringFunction extends AbstractFunction implements SqlFunction
{
  
  /**
   * Without parameters the results are "true" and "false". A single parameter replaces only the
   * true result. Parameters after the second are ignored.
   */
  @Override
  public String evaluate(String condition, String[] parameters) throws FunctionException
  {
    String trueOption  = "true"; //$NON-NLS-1$
    String falseOption = "false"; //$NON-NLS-1$

    if(parameters.length > 0 )
      trueOption  = parameters[0];
    if(parameters.length > 1 )
      falseOption  = parameters[1];

    try
    {
      // If the condition does not parse, the default is false. Anything thrown also gives the
      // false result.
      return StringUtils.toBoolean(condition, false) ? trueOption : falseOption; 
    }
    catch(Throwable th)
    {
    }

    return  falseOption;
  }
}
