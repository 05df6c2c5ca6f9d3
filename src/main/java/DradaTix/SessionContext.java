package DradaTix;

/**
 * A parsed statement: the root node of its tree, the SQL text to send as written, or the name
 * (an InformationSchemaQueryBuilder) of a stored procedure to call.
 */
public class SessionContext implements Cloneable {
    private Object root;

    public SessionContext() {
        this(null);
    }

    public SessionContext(Object root) {
        this.root = root;
    }

    /** A statement from its text: its tree where NameParser reads it, else the text, run as written. */
    public static SessionContext parse(String sql) {
        RawName r = new RawName(sql);
        try {
            SqlStatement s = NameParser.parseStatement(r, new SqlDialect());
            if (r.peek().is(";"))
                r.next();
            if (r.peek().type == TokenType.End)
                return new SessionContext(s);
        } catch (Exception e) {
        }
        return new SessionContext(sql);
    }

    public Object getRoot() { return root; }

    void setRoot(Object root) { this.root = root; }

    /** The syntax tree, or null for SQL text and procedure names. */
    public SqlStatement getParseTree() {
        return root instanceof SqlStatement ? (SqlStatement) root : null;
    }

    public StatementType getStatementType() {
        if (root instanceof String) {
            String word = ((String) root).trim().split("[\\s(]+", 2)[0].toUpperCase();
            switch (word) {
            case "SELECT": case "WITH": return StatementType.SELECT;
            case "INSERT": case "UPDATE": case "DELETE": case "CALL": return StatementType.valueOf(word);
            case "EXEC": case "EXECUTE": return StatementType.EXEC;
            default: return StatementType.UNKNOWN;
            }
        }
        return root instanceof SelectStatement ? StatementType.SELECT : root instanceof StatementContext ? StatementType.INSERT
                : root instanceof UpdateStatement ? StatementType.UPDATE : root instanceof DeleteStatement ? StatementType.DELETE
                : root instanceof CallStatement ? StatementType.CALL : root instanceof ExecStatement ? StatementType.EXEC
                : root instanceof InformationSchemaQueryBuilder ? StatementType.SP : StatementType.UNKNOWN;
    }

    public StatementContext getInsert() { return (StatementContext) root; }

    public CallStatement getCallNode() { return root instanceof CallStatement ? (CallStatement) root : null; }

    public ExecStatement getExecNode() { return root instanceof ExecStatement ? (ExecStatement) root : null; }

    public UpdateStatement getUpdate() { return (UpdateStatement) root; }

    public DeleteStatement getDelete() { return (DeleteStatement) root; }

    /** A copy with a copy of the tree. */
    @Override
    public Object clone() {
        return new SessionContext(root instanceof SqlStatement ? ((SqlStatement) root).clone() : root);
    }

    /** The statement's SQL text. */
    public String getSql() {
        return root instanceof String ? (String) root : SqlGenerator.getInstance().generate(root);
    }

    /** The SELECT this statement is, or null. */
    public SelectStatement getQuery() {
        return root instanceof SelectStatement ? (SelectStatement) root : null;
    }

    public StatementContext getStatement() {
        return getInsert();
    }

    public StatementContext getOptions() {
        return getInsert();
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
