/*
 * The SelectStatement reference is set once by the constructor and only returned after that.
 */
package DradaTix;

/** The statement a rewrite produced. */
public class Rewritten {
    private final SelectStatement statement;

    public Rewritten(SelectStatement statement) { this.statement = statement; }

    public SelectStatement getStatement() { return statement; }
}
