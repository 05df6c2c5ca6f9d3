package DradaTix;

/**
 * A scalar engine function with a name, a result SQL type and an argument count range.
 */
public abstract class ScalarFunction {

    private final String name;
    private final int minArgs;
    private final int maxArgs;

    protected ScalarFunction(String name, int sqlType, int minArgs, int maxArgs) {
        this.name = name;
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
    }

    public abstract Object evaluate(EvaluationContext context, Object[] args) throws Exception;

    protected void validateArguments(Object[] args) throws FunctionException {
        if (args.length < minArgs || args.length > maxArgs)
            throw new FunctionException(name, "You passed an incorrect number of arguments to " + name + ".");
    }

    protected boolean isNullValue(Object value) {
        return value == null;
    }
}
