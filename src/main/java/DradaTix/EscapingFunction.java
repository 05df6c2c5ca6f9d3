package DradaTix;

/**
 * Returns the given value passed through {@link StringUtils#escape(String)}.
 */
public class EscapingFunction extends AbstractFunction implements SqlFunction {

    @Override
    public String evaluate(String value, String[] args) throws FunctionException {
        // The args are ignored and only value is encoded.
        return StringUtils.encode(value);
    }
}
