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

    /** The INSERT statement this is. */
    public StatementContext getStatement() {
        return (StatementContext) root;
    }

    public StatementContext getOptions() {
        return getStatement();
    }

    /** The statement of an INSERT's SQL text: its table and column list. */
    public static SessionContext lookup(String sql) throws Exception {
        RawName r = new RawName(sql);
        r.expect("INSERT");
        r.expect("INTO");
        StatementContext insert = new StatementContext();
        insert.setTable(NameParser.parse(r));
        insert.setValues(new ExpressionList());
        if (r.peek().is("("))
            do {
                r.next();
                insert.getValues().add(new ColumnAssignment(r.next().text, null));
            } while (r.peek().is(","));
        return new SessionContext(insert);
    }
}
