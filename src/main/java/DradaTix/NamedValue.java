package DradaTix;

/** A select list item: value AS name. */
public class NamedValue extends BaseExpression {
    private final Expression value;

    public NamedValue(String name, Expression value) {
        super(name, name);
        this.value = value;
    }

    @Override
    public Expression getExpression() { return value; }
}
