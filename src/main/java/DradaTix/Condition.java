package DradaTix;

/** A predicate of a SQL expression tree. */
public interface Condition extends Expression {
}
