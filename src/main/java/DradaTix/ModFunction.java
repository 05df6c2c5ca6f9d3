package DradaTix;

import java.math.BigDecimal;

public class ModFunction extends AbstractFunction implements SqlFunction {
	
	@Override
	public String evaluate(String expression, String[] args) throws FunctionException {
		if (args.length < 1) throw new FunctionException(StringUtils.getClassName(this), "You must set one parameter.");
		BigDecimal number = DecimalUtil.parse(expression,BigDecimal.ZERO);	
		BigDecimal divisor = DecimalUtil.parse(args[0],BigDecimal.ONE);
		return DecimalUtil.format(number.remainder(divisor));
	}
}
