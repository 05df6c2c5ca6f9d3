package DradaTix;

import java.util.List;

/** A node of the clause tree a query's columns are found in. */
public interface ScopeNode {
    ScopeNode getParent();

    List<ClauseElement> getElements();

    /** Whether this node is one of the given clause nodes. */
    default boolean belongsTo(List<?> clauses) {
        return clauses != null && clauses.contains(this);
    }
}
