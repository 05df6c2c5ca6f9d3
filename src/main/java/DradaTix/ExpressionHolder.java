package DradaTix;

/** A clause element that holds a value expression. */
public interface ExpressionHolder extends ClauseElement {
    /**
     * The expression this element holds.
     */
    Expression getValueExpression();
}
