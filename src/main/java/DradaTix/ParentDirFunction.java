package DradaTix;

/**
 * Function that returns the parent directory of a path.
 */
public class ParentDirFunction extends AbstractFunction implements SqlFunction
{

  @Override
  public String evaluate(String path, String[] parameters) throws FunctionException
  {
    // Null or empty input gives an empty string, not an error.
    if (StringUtils.isNullOrEmpty(path))
    {
      return ""; //$NON-NLS-1$
    }
    try
    {
      return StringUtils.getParentPath(path);
    }
    catch (Exception e1)
    {
      // This fallback cuts at the last slash or backslash, so "a/b/c" gives "a/b". No separator,
      // ".", or ".." gives "".
      int last = Math.max(path.lastIndexOf("\\"), path.lastIndexOf("/")); //$NON-NLS-1$  //$NON-NLS-2$
      String ret = "";
      if (last >= 0)
      {
        ret = path.substring(0, last);
      }
      if (ret.equals("..")|| ret.equals(".")) //$NON-NLS-1$  //$NON-NLS-2$
      {
        ret = ""; //$NON-NLS-1$
      }
      return ret;
    }
  }
}
