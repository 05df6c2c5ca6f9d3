package DradaTix;

/**
 * A formatter function: a value and its parameters in, a string out.
 * Functions over several values take the array forms; the others the value form.
 */
public interface SqlFunction
{
  default String evaluate(String value, String[] params) throws FunctionException
  {
    return evaluate(new String[] {value}, params);
  }

  /** Several values and the parameters; by default all of them as one argument list. */
  default String evaluate(String[] values, String[] params) throws FunctionException
  {
    int n = values == null ? 0 : values.length, m = params == null ? 0 : params.length;
    String[] args = new String[n + m];
    for (int i = 0; i < n + m; i++)
      args[i] = i < n ? values[i] : params[i - n];
    return evaluate(args);
  }

  default String evaluate(String[] args) throws FunctionException
  {
    throw new FunctionException(getClass().getSimpleName(), "The function is not implemented.");
  }
}
