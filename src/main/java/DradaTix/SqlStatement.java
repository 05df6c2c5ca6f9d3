package DradaTix;

/** Base of the parsed SQL statements. */
public class SqlStatement implements Cloneable {
    private final NodeKey key = new NodeKey();

    public NodeKey getKey() { return key; }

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
