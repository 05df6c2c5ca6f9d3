package DradaTix;

import java.util.ArrayList;
import java.util.List;

/** A clause tree node; it registers itself as an element of its parent. */
public class ClauseNode implements ScopeNode, ClauseElement {
    private final ScopeNode parent;
    private final List<ClauseElement> elements = new ArrayList<>();

    public ClauseNode(ScopeNode parent) {
        this.parent = parent;
        if (parent != null)
            parent.getElements().add(this);
    }

    @Override
    public ScopeNode getParent() { return parent; }

    @Override
    public List<ClauseElement> getElements() { return elements; }
}
