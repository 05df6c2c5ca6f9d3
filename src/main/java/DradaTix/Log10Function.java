/*
 * SQL LOG10: parses the first argument as a double and returns its base-10 logarithm as text, so
 * "100" gives "2.0"; extra arguments are ignored.
 */
package DradaTix;

public class Log10Function extends AbstractFunction implements SqlFunction {
  @Override
  public String evaluate(String[] values) throws FunctionException {
    if (values.length < 1)
      throw FunctionErrors.create("LOG10", "You must set one parameter.");

    double[] result = new double[1];
    boolean parsed = DecimalUtils.parseDouble(values[0], result);
    if (!parsed)
      DecimalUtils.invalidNumber("LOG10", values[0]);

    return "" + Math.log10(result[0]);
  }
}
