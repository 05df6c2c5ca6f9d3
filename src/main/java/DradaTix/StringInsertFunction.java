package DradaTix;

public class StringInsertFunction extends AbstractFunction implements SqlFunction {
    /**
     * Inserts a string at the given position.
     *
     * @param arg0        The first argument
     * @param expressions All of the other arguments
     */
    @Override
    public String evaluate(String arg0, String[] expressions) throws FunctionException {
        if (expressions.length < 2) throw new FunctionException(StringUtils.nameOf(this), "Not enough arguments.");
        int position = StringUtils.toInt(expressions[0], 0);
        String replacement = expressions[1];
        if (position >= arg0.length()) position = arg0.length();
        if (position < 0) position = 0;
        String left = arg0.substring(0, position);
        String right = arg0.substring(position);
        return left + replacement + right;
    }
}
