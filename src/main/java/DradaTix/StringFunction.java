package DradaTix;

public class StringFunction extends AbstractFunction implements SqlFunction {
	
	/////////////////////////////////////////////////////////////////
	
	@Override
	public String evaluate(final String name, final String[] args) throws FunctionException {
		return StringUtils.quote(name, false);
	}
}
