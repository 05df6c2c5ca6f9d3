package DradaTix;

/** left op right */
public class ComparisonNode extends BinaryCondition {
    private final Operator operator;

    public ComparisonNode(Expression left, Operator operator, Expression right) {
        super(left, right);
        this.operator = operator;
    }

    public Operator getOperator() { return operator; }

    public String getOperatorText() { return operator == null ? null : operator.sql; }

    /** The name of the left operand (the column compared). */
    public String getColumnName() { return getLeft() == null ? null : getLeft().getName(); }
}
