package DradaTix;

/** An argument of a window function. */
public class WindowParam {
    private final Expression expression;

    public WindowParam(Expression expression) { this.expression = expression; }

    public boolean isLiteral() { return expression.isLiteral(); }

    public boolean isNull() { return expression.getValue() == null || expression.getValue().isNull(); }

    public Object getValue() { return expression.getValue().getValue(); }
}
