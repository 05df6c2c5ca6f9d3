/*
 * Evaluates SIN on its argument as a DOUBLE, returning null for a null argument and otherwise
 * Math.sin, which reads the value as radians.
 */
package DradaTix;

import java.sql.Types;

public class SinFunction extends ScalarFunction
{
    public SinFunction() {
        super("SIN", Types.DOUBLE, 1, 1);
    }

    @Override
    public Object evaluate(final EvaluationContext context, final Object[] args) throws Exception {
        validateArguments(args);
        if (isNullValue(args[0])) {
            return null;
        }
        return Math.sin(ValueConverter.toDouble(args[0], 0.0));
    }
}
