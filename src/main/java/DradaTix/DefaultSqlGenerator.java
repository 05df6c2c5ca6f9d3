package DradaTix;

/** A SqlGenerator that keeps the parameter markers it writes, in order. */
public class DefaultSqlGenerator extends SqlGenerator {
    private final ExpressionList<ValueNode> parameters = new ExpressionList<>();

    @Override
    public String formatExpression(Expression e) {
        if (e instanceof ValueNode && ((ValueNode) e).isParameter())
            parameters.add((ValueNode) e);
        return super.formatExpression(e);
    }

    public ExpressionList<ValueNode> getParameters() { return parameters; }

    /** The names of the parameters written so far; a plain ? is named by its position (1, 2, ...). */
    public String[] getBindNames() {
        String[] names = new String[parameters.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = "?".equals(parameters.get(i).getText()) ? String.valueOf(i + 1) : parameters.get(i).getText();
        return names;
    }
}
