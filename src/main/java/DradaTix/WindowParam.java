/*
 * Reads a window function argument through its expression. getValue unwraps the literal and turns
 * a BigDecimal into an int, so 3 gives 3, but 2.5 or a value past the int range throws
 * ArithmeticException.
 */
package DradaTix;

import java.math.BigDecimal;

/** An argument of a window function. */
public class WindowParam {
    private final Expression expression;

    public WindowParam(Expression expression) { this.expression = expression; }

    public boolean isLiteral() { return expression.isLiteral(); }

    public boolean isNull() { return expression.getValue() == null || expression.getValue().isNull(); }

    public Object getValue() {
        Object v = expression.getValue().getValue();
        return v instanceof BigDecimal ? ((BigDecimal) v).intValueExact() : v;
    }
}
