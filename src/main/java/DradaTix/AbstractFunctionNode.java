/*
 * Base for function nodes whose evaluation is one compute call: evaluate passes the argument list
 * unchanged to the subclass's compute, and the node lists only itself as its self nodes.
 */
package DradaTix;

public abstract class AbstractFunctionNode extends FunctionNodeBase implements FunctionDefinition
{
    protected AbstractFunctionNode(String name, FunctionElement parent) {
        super(name, parent);
    }

    protected abstract FunctionResult compute(ArgumentList arguments) throws Exception;
    
    @Override
    protected FunctionResult evaluate(ArgumentList arguments) throws Exception {
        return compute(arguments);
    }

    @Override
    public String getSignature() {
        return null;
    }

    /**
     * Unless a subclass overrides them, both argument bounds are Integer.MAX_VALUE and the
     * signature is null.
     */
    @Override
    public int getMinArgs() {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getMaxArgs() {
        return Integer.MAX_VALUE;
    }

    @Override
    public FunctionElement[] getSelfNodes() {
        return new FunctionElement[] {this};
    }
}
