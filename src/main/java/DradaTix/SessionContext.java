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

    /** A statement from its text, run as written. */
    public static SessionContext parse(String sql) {
        return new SessionContext(sql);
    }

    public Object getRoot() { return root; }

    /** The statement's SQL text. */
    public String getSql() {
        return root instanceof String ? (String) root : SqlGenerator.getInstance().generate(root);
    }

    /** The SELECT this statement is, or null. */
    public SelectStatement getQuery() {
        return root instanceof SelectStatement ? (SelectStatement) root : null;
    }
}
