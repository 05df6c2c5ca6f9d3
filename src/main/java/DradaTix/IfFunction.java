/*
 * Returns the second parameter (default "true") when the value numerically equals the first
 * parameter, otherwise the third (default "false").
 */
package DradaTix;

import java.math.BigDecimal;

public class IfFunction extends AbstractFunction implements SqlFunction
{
	@Override
	public String evaluate(String leftVal, String[] paramList) throws FunctionException
	{
	    if(paramList.length < 1)
	        throw new FunctionException(StringUtils.nameOf(this), "You must set one parameter.");
		String trueVal = "true", falseVal = "false";
	    if(paramList != null && paramList.length > 1)
	    	trueVal = paramList[1];
	    if(paramList != null && paramList.length > 2)
	    	falseVal = paramList[2];
        // BigDecimal.ZERO is passed as the fallback, and compareTo ignores scale, so "1.0" equals
        // "1".
        BigDecimal leftNum = DecimalUtils.toBigDecimal(leftVal, BigDecimal.ZERO);
        BigDecimal rightNum = DecimalUtils.toBigDecimal(paramList[0], BigDecimal.ZERO);
        return (leftNum.compareTo(rightNum) == 0) ? trueVal : falseVal;
	}
}
