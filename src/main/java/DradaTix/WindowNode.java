package DradaTix;

/** A window function call, the scope of its OVER clause. */
public class WindowNode extends ClauseNode {
    private final FunctionNode function;

    public WindowNode(ScopeNode parent, FunctionNode function) {
        super(parent);
        this.function = function;
    }

    public FunctionNode getFunction() { return function; }
}
