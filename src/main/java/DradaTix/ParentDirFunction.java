package DradaTix;

/**
 * Function that returns the parent directory of a path.
 */
public class ParentDirFunction extends AbstractFunction implements SqlFunction
{

  @Override
  public String evaluate(String function, String[] parameters) throws FunctionException
  {
    if (StringUtils.isNullOrEmpty(function))
    {
      return ""; //$NON-NLS-1$
    }
    try
    {
      return StringUtils.getParentPath(function);
    }
    catch (Exception e1)
    {
      int last = Math.max(function.lastIndexOf("\\"), function.lastIndexOf("/")); //$NON-NLS-1$  //$NON-NLS-2$
      String ret = "";
      if (last >= 0)
      {
        ret = function.substring(0, last);
      }
      if (ret.equals("..")|| ret.equals(".")) //$NON-NLS-1$  //$NON-NLS-2$
      {
        ret = ""; //$NON-NLS-1$
      }
      return ret;
    }
  }
}
