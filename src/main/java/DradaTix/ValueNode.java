package DradaTix;

/** A literal, an identifier or a parameter marker. */
public class ValueNode extends BaseExpression implements Operand {
    private static final ValueNode NULL = new ValueNode(Literals.nullValue());

    private final Literals value;

    public ValueNode(Literals value) {
        super(null, null);
        this.value = value;
    }

    public ValueNode(ValueType type, String text) {
        this(new Literals(type, text));
    }

    public static ValueNode nullValue() { return NULL; }

    @Override
    public Literals getValue() { return value; }

    public ValueType getType() { return value.getType(); }

    public String getText() { return value.getText(); }

    @Override
    public String getName() { return isIdentifier() || isParameter() ? value.getText() : super.getName(); }

    public boolean isIdentifier() { return value.getType() == ValueType.IDENTIFIER; }

    public boolean isParameter() { return value.getType() == ValueType.PARAMETER; }

    @Override
    public boolean isLiteral() { return !isIdentifier() && !isParameter(); }

    @Override
    public boolean isConstant() { return isLiteral(); }

    @Override
    public boolean isNull() { return value.isNull(); }

    @Override
    public int getDataType() { return value.getTypeCode(); }

    @Override
    public int compare(Operand other, CompareContext context) {
        Literals o = ((ValueNode) other).value;
        if (value.isNull() || o.isNull())
            return value.isNull() == o.isNull() ? 0 : value.isNull() ? -1 : 1;
        return value.compareTo(o);
    }
}
