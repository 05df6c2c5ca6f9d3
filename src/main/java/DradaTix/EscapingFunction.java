package DradaTix;

/**
 * Returns the given value passed through {@link StringUtils#escape(String)}.
 */
public class EscapingFunction extends AbstractFunction implements SqlFunction {

    @Override
    public String evaluate(String name, String[] args) throws FunctionException {
        return StringUtils.encode(name);
    }
}
