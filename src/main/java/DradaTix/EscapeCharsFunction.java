package DradaTix;

/**
 * Puts a new escape character in front of every single occurrence of an old escape character and
 * collapses a doubled old escape character into a single one.
 */
public class EscapeCharsFunction extends AbstractFunction implements SqlFunction
{
    /**
     * This actually does the work of the function
     *
     * @param source the source string
     * @param params the old and the new escape character
     * @return the processed result of the function
     * @throws FunctionException
     *          if fewer than two or empty parameters are passed
     */
    @Override
    public String evaluate(final String source, final String[] params) throws FunctionException
    {
        if (params.length < 2)
            throw new FunctionException(StringUtils.nameOf(this), "You passed an incorrect number of arguments to " + StringUtils.nameOf(this));
        if (params[0].length() <= 0 || params[1].length() <= 0)
            throw new FunctionException(StringUtils.nameOf(this), "You passed incorrect arguments to " + StringUtils.nameOf(this));

        String newstring = "";
        // Only the first character of each parameter is used.
        char oldEscapeChar = params[0].charAt(0);
        char newEscapeChar = params[1].charAt(0);
        for (int i = 0; i < source.length(); i++)
        {
            // Example with old '#' and new '!': "a#b" gives "a!#b", "a##b" gives "a#b", and a
            // trailing "ab#" gives "ab!#".
            if (source.charAt(i) == oldEscapeChar)
            {
                if (i + 1 < source.length())
                {
                    // if the next char is the same as the old escape char, remove it, otherwise
                    // put the new escape char in front of the old one
                    if (source.charAt(i + 1) != oldEscapeChar)
                        newstring = newstring + newEscapeChar + source.charAt(i);
                    else
                        newstring += source.charAt(i++);
                }
                else
                    newstring = newstring + newEscapeChar + source.charAt(i);
            }
            else
                newstring += source.charAt(i);
        }

        return newstring;
    }
}
