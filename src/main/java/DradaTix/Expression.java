package DradaTix;

/**
 * A node of a SQL expression tree.
 */
public interface Expression {
    Object clone();

    String getName();

    default boolean isConstant() { return false; }

    default Literals getValue() { return null; }

    default boolean isLiteral() { return false; }

    default boolean refersTo(Object other) { return this == other; }

    default boolean isDescending() { return false; }

    default boolean isNullsFirst() { return false; }

    default boolean isNullsLast() { return false; }

    default boolean isCaseSensitive() { return false; }

    default Expression[] getLeafExpressions() { return new Expression[] { this }; }

    /** The known truth value of a predicate, null while unknown. */
    default Condition getCondition() { return null; }
}
