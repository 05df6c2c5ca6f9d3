package DradaTix;

/** The WHERE clause. */
public class WhereNode extends ClauseNode {
    public WhereNode(ScopeNode parent) { super(parent); }
}
