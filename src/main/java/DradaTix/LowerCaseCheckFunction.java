/*
 * Returns args[0] (default "true") only when every character is lowercase, and args[1] (default
 * "false") otherwise; null, empty or mixed input such as "ab1" gives the false result.
 */
package DradaTix;

public class LowerCaseCheckFunction extends AbstractFunction implements SqlFunction {
	
	@Override
	public String evaluate(String value, String[] args) throws FunctionException {
		String trueValue = "true";
		String falseValue = "false";
		if (args != null) {
			if (args.length > 0) trueValue = args[0];
			if (args.length > 1) falseValue = args[1];
		}
		if (StringUtils.isNullOrEmpty(value)) return falseValue;
        for (int i=0; i<value.length(); i++) {
            if (!Character.isLowerCase(value.charAt(i))) {
                return falseValue;
            }
        }
        return trueValue;
	}
}
