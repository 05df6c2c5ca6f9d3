package DradaTix;

public class StringFunction extends AbstractFunction implements SqlFunction {
	
	/////////////////////////////////////////////////////////////////
	
	@Override
	public String evaluate(final String value, final String[] args) throws FunctionException {
		// The args are ignored.
		return StringUtils.quote(value, false);
	}
}
