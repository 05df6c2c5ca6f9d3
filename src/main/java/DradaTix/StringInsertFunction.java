package DradaTix;

public class StringInsertFunction extends AbstractFunction implements SqlFunction {
    /**
     * Inserts a string at the given position.
     *
     * @param value  The first argument
     * @param params All of the other arguments
     */
    @Override
    public String evaluate(String value, String[] params) throws FunctionException {
        // Fewer than two parameters throw; extra parameters are ignored.
        if (params.length < 2) throw new FunctionException(StringUtils.nameOf(this), "Not enough arguments.");
        int position = StringUtils.toInt(params[0], 0);
        String replacement = params[1];
        // The position is clamped to [0, length], with 0 as the parse fallback: inserting X into
        // "abc" at 5 gives "abcX", and at -2 gives "Xabc".
        if (position >= value.length()) position = value.length();
        if (position < 0) position = 0;
        String left = value.substring(0, position);
        String right = value.substring(position);
        return left + replacement + right;
    }
}
