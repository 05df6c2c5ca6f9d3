package DradaTix;

/** Base of the parsed SQL statements. */
public class SqlStatement implements Cloneable {
    private final NodeKey key = new NodeKey();

    public NodeKey getKey() { return key; }

    /** The table the statement reads or writes, or null. */
    public InformationSchemaQueryBuilder getTable() { return null; }

    /** Whether the engine must rewrite the statement before the service can run it. */
    public boolean requiresRewrite() { return false; }

    /** The parameter markers, in the order the SQL text has them. */
    public ExpressionList<ValueNode> getParameters() {
        DefaultSqlGenerator g = new DefaultSqlGenerator();
        g.generate(this);
        return g.getParameters();
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return SqlGenerator.getInstance().generate(this);
    }
}
