package DradaTix;

/**
 * Function that creates a string by joining an array into a string with
 * the help of a user passed delimiter.
 *
 */
public class ArrayImplodeFunction
    implements SqlFunction
{
    /**
     * @see SqlFunction#evaluate(String[], String[])
     */
    @Override
    public String evaluate(
        final String[] stringArray, final String[] extraArgs)
        throws FunctionException
    {
        String delimiter = " "; // Default delimiter to a single space
        // A null array is rejected; an empty array still returns an empty string.
        if (stringArray == null)
        {
            throw new FunctionException(
                StringUtils.nameOf(this), 
                "The attribute must exist for it to be exploded.");
        }
        
        // Only the first extra argument is used as the delimiter. Any further arguments are
        // ignored, and an empty one joins with nothing.
        if (extraArgs != null && extraArgs.length > 0)
        {
            delimiter = extraArgs[0];
        }
        
        StringBuilder buf = new StringBuilder();
        
        for (int arrayIdx = 0 ; arrayIdx < stringArray.length ; arrayIdx++)
        {
            // The delimiter goes only between elements, so ["a","b","c"] with "," gives "a,b,c".
            if (arrayIdx != 0)
            {
                buf.append(delimiter);
            }
            buf.append(stringArray[arrayIdx]);
        }
        
        return buf.toString();
    }
}
