package DradaTix;

/** A select list item that is a subquery. */
public class SubqueryColumn extends BaseExpression {
    private final SubqueryExpression expression;

    public SubqueryColumn(SubqueryExpression expression, String alias) {
        super(null, alias);
        this.expression = expression;
    }

    @Override
    public Expression getExpression() { return expression; }
}
