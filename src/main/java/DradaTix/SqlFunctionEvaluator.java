package DradaTix;

/**
 * Implements class that support SQL functions within the query
 */
public class SqlFunctionEvaluator extends AbstractFunction implements SqlFunction {

    /**
     * Evaluates the specified SQL function
     *
     * @param evalFunction Name of function to evaluate
     * @param values Values to pass to the function
     * @return String result of the function
     * @throws FunctionException if the function fails to evaluate
     */
    @Override
    public String evaluate(String evalFunction, String[] values) throws FunctionException {
        try {
            String value = null;
            String arg1 = null;

            // A null values array leaves both the value and the first argument null.
            if (values != null) {
                if (values.length > 0) {
                    value = values[0];
                }
                if (values.length > 1) {
                    arg1 = values[1];
                }
                // If the first value is null or empty, the second value is used instead; arg1 is
                // still passed as the argument.
                if (StringUtils.isNullOrEmpty(value)) {
                    // Fall back to the second argument when the first is empty
                    value = arg1;
                }
            }

            String dateFormat = SnowflakeDateTime.getDefaultFormat();
            return StringUtils.createFunction(evalFunction, dateFormat, arg1).apply(value);

        } catch (Exception ex) {
            // Any failure, including a bad function name, is reported as a FunctionException
            // naming this evaluator.
            throw new FunctionException(StringUtils.nameOf(this), StringUtils.getErrorMessage(ex));
        }
    }
}
