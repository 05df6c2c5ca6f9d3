/*
 * Returns one part of the input split by a delimiter, counting from 1 at the start or from -1 at
 * the end, with an empty string for part 0, empty input or a part out of range.
 */
package DradaTix;

public class SplitPartFunction extends StringFunction
    implements SqlFunction
{

    public SplitPartFunction()
    {
    }

    @Override
    public String evaluate(String in, String args[])
        throws FunctionException
    {
        if(args.length < 2)
            throw new FunctionException(StringUtils.nameOf(this), "You must set two paramters.");
        // A part that does not parse falls back to 1.
        int part = StringUtils.toInt(args[1], 1);
        if(part == 0 || StringUtils.isNullOrEmpty(in))
            return "";
        String delimiter = args[0];
        if(StringUtils.isNullOrEmpty(delimiter))
            delimiter = " ";
        String values[] = StringUtils.split(in, false, delimiter);
        int srcCnt = values.length;
        int destOffset = 0;
        // Example with "a,b,c" and delimiter ",": part 2 gives "b", part -1 gives "c", and part 4
        // or -4 gives an empty string.
        if(part >= 1 && part <= srcCnt)
            destOffset = part - 1;
        else
        if(part < 0 && srcCnt + part >= 0)
            destOffset = srcCnt + part;
        else
            return "";
        return values[destOffset];
    }
}
