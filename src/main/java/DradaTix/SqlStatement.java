package DradaTix;

/** Base of the parsed SQL statements. */
public class SqlStatement extends SqlNode {
    private final NodeKey key = new NodeKey();

    public NodeKey getKey() { return key; }

    /** The table the statement reads or writes, or null. */
    public InformationSchemaQueryBuilder getTable() { return null; }

    public InformationSchemaQueryBuilder getObjectName() { return getTable(); }

    /** The name of the statement's table. */
    public String getName() { return getTable() == null ? null : getTable().getName(); }

    /** Whether the engine must rewrite the statement before the service can run it. */
    public boolean requiresRewrite() { return false; }

    /** The parameter markers, in the order the SQL text has them. */
    public ExpressionList<ValueNode> getParameters() {
        DefaultSqlGenerator g = new DefaultSqlGenerator();
        g.generate(this);
        return g.getParameters();
    }
}
