package DradaTix;

/** A function that works on one of its arguments, picked by position. */
public abstract class IndexedFunctionBase {
    protected final Operator operator;
    protected final Object owner;
    protected final FunctionSpec spec;

    protected IndexedFunctionBase(Operator operator, Object owner, FunctionSpec spec) {
        this.operator = operator;
        this.owner = owner;
        this.spec = spec;
    }

    protected abstract ArgumentCursor argumentAt(ArgumentList arguments, int position, boolean fixedArg);

    protected abstract FunctionResult evaluate(ArgumentCursor cursor, FunctionResult fexec) throws Exception;

    public abstract boolean isFrameless();

    /** The SQL type of the result. */
    public abstract int getIndex();

    /** The argument at the position, as this function gives it; a fixed argument is given as it is. */
    public FunctionResult evaluate(ArgumentList arguments, int position, boolean fixedArg) throws Exception {
        return evaluate(argumentAt(arguments, position, fixedArg), null);
    }
}
