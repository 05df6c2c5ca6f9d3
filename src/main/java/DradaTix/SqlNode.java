package DradaTix;

/** Base of the SQL tree's nodes, statements and table references: a shallow copy, and the SQL text as its string. */
public abstract class SqlNode implements Cloneable {
    /** The parts of this node ("catalog", "schema", "name", "alias") that were quoted in the SQL text: SqlGenerator writes them quoted again. */
    java.util.Set<String> quoted = java.util.Collections.emptySet();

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
