package DradaTix;

/** A value read from staged files ($1, METADATA$FILENAME, ...), of the literal's type. */
public class StageReferenceNode extends BaseExpression {
    private final Literals literal;

    public StageReferenceNode(String name, String alias, Literals literal) {
        super(name, alias);
        this.literal = literal;
    }

    public Literals getLiteral() { return literal; }
}
