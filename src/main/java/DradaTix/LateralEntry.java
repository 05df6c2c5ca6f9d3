package DradaTix;

/** A CROSS APPLY table function with its alias and output columns, chained to the next one. */
public class LateralEntry {
    private final FunctionNode function;
    private final String alias;
    private final ExpressionList columns;
    private final LateralEntry next;

    public LateralEntry(FunctionNode function, String alias, ExpressionList columns, LateralEntry next) {
        this.function = function;
        this.alias = alias;
        this.columns = columns == null ? new ExpressionList() : columns;
        this.next = next;
    }

    public FunctionNode getFunction() { return function; }

    public String getAlias() { return alias; }

    public ExpressionList getColumns() { return columns; }

    public LateralEntry getNext() { return next; }
}
