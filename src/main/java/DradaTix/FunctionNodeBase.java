package DradaTix;

/** An evaluable function node: evaluates its arguments' results into its own. */
public abstract class FunctionNodeBase extends ExpressionNode implements FunctionElement {
    protected FunctionNodeBase(String name, FunctionElement parent) {
        super(null, null, name, parent, 0, 0);
    }

    protected abstract FunctionResult evaluate(ArgumentList arguments) throws Exception;
}
