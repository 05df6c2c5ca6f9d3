package DradaTix;

/** A table in a query plan, with the node naming it. */
public class TableSource {
    private final Object node;

    public TableSource(Object node) { this.node = node; }

    public Object getNode() { return node; }
}
