package DradaTix;

/** A source of rows in a query: a table reference. */
public interface Scope {
}
