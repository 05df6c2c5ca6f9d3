/*
 * Returns the BigDecimal remainder of the expression divided by args[0]. Its sign follows the
 * dividend, so "-7" and "3" give -1. A zero divisor throws.
 */
package DradaTix;

import java.math.BigDecimal;

public class ModFunction extends AbstractFunction implements SqlFunction {
	
	@Override
	public String evaluate(String expression, String[] args) throws FunctionException {
		if (args.length < 1) throw new FunctionException(StringUtils.nameOf(this), "You must set one parameter.");
		BigDecimal number = DecimalUtils.toBigDecimal(expression,BigDecimal.ZERO);	
		BigDecimal divisor = DecimalUtils.toBigDecimal(args[0],BigDecimal.ONE);
		if (divisor.signum() == 0) throw new FunctionException(StringUtils.nameOf(this), "Division by zero.");
		return DecimalUtils.format(number.remainder(divisor));
	}
}
