package DradaTix;

/** A parsed statement: the root node of its tree. */
public class SessionContext {
    private final Object root;

    public SessionContext() {
        this(null);
    }

    public SessionContext(Object root) {
        this.root = root;
    }

    public Object getRoot() { return root; }

    /** The SELECT this statement is, or null. */
    public SelectStatement getQuery() {
        return root instanceof SelectStatement ? (SelectStatement) root : null;
    }
}
