/*
 * Formats a numeric string as a US-locale percentage with a fixed number of fraction digits. There
 * are two digits unless the first extra parameter gives another count. For example, 0.1234 formats
 * as 12.34%.
 */
package DradaTix;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Function that converts a number to a percent.
 * 
 *
 */
public class PercentFunction
	extends AbstractFunction
	implements SqlFunction
{
	/**
     * @see SqlFunction#evaluate(String, String[])
	 */
	@Override
	public String evaluate(String value, String[] extraParams)
		throws FunctionException
	{
		int numDecimals = 2;
		if (extraParams != null && extraParams.length > 0)
		{
			// An unparsable count falls back to 2.
			numDecimals = StringUtils.toInt(extraParams[0], 2);
		}
		// Non-numeric input becomes zero, which formats as 0.00% with the default count.
		BigDecimal tmpVal = DecimalUtils.toBigDecimal(value, BigDecimal.ZERO);
        NumberFormat perNF = NumberFormat.getPercentInstance(Locale.US);
        
        // A negative count leaves the formatter's own digit settings in place.
        if (numDecimals >= 0)
        {
        	perNF.setMaximumFractionDigits(numDecimals);
        	perNF.setMinimumFractionDigits(numDecimals);
        }
    
		return perNF.format(tmpVal);
	}
}
