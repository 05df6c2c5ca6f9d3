package DradaTix;

/** A predicate of a SQL expression tree. */
public interface Condition extends Expression {
    /** column op 'value' */
    static Condition comparison(String column, Operator op, String value) {
        return new ComparisonNode(new ColumnReference(null, column), op, new ValueNode(ValueType.STRING, value));
    }

    /** The conditions joined by the operator; null for none. */
    static Condition logical(java.util.List<Condition> conditions, LogicalOperator op) {
        Condition result = null;
        for (Condition c : conditions)
            result = result == null ? c : new LogicalNode(result, op, c);
        return result;
    }
}
