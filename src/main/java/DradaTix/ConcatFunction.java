package DradaTix;

public class ConcatFunction implements SqlFunction
{

	@Override
	public String evaluate(String[] values, String[] separators) throws FunctionException {
	    if(values == null || values.length < 1)
	        throw new FunctionException(StringUtils.nameOf(this),"Attribute value is required.");
	    String delim = ",";
	    // Only the first separator is used, "," by default. Null values appear as "null".
	    if(separators != null && separators.length > 0) delim = separators[0];
	    String result = "";
	    for(int i=0; i<values.length; i++)
	        result += values[i] + (i==values.length-1 ? "" : delim);
	    return result;
	}
}
