package DradaTix;

import java.math.BigDecimal;

public class IifFunction extends AbstractFunction implements SqlFunction {

	/**
	 *  IIF FUNCTION
	 *  IIF([value to compare to], [value to return if value < it], [value to return otherwise])
	 */
	@Override
	public String evaluate(String value, String[] parms) throws FunctionException {		
		
		if (parms.length < 1) {
			throw new FunctionException(StringUtils.nameOf(this), "You must set one parameter.");
		}
		
		// When only the threshold is given, the defaults "true" and "false" apply.
		String negParm = "true";
		if (parms != null && parms.length > 1) {
			negParm = parms[1];
		}
		
		String posParm = "false";
		if (parms != null && parms.length > 2) {
			posParm = parms[2];
		}

		// A value that does not parse compares as zero. Equal values return the third parameter.
		int i = DecimalUtils.toBigDecimal(value, BigDecimal.ZERO).compareTo(DecimalUtils.toBigDecimal(parms[0], BigDecimal.ZERO));
		
		if (i < 0) { //value is less than parm1
			return negParm;
		} else {
			return posParm;
		}		

	}



}
