package DradaTix;

import java.util.ArrayList;
import java.util.List;

final class ClauseCollector {
    private ClauseCollector() {
    }

    /** The column nodes under a clause node. */
    static List<ColumnNode> collect(ScopeNode clause) {
        List<ColumnNode> result = new ArrayList<>();
        for (ClauseElement e : clause.getElements()) {
            if (e instanceof ColumnNode)
                result.add((ColumnNode) e);
            if (e instanceof ScopeNode)
                result.addAll(collect((ScopeNode) e));
        }
        return result;
    }
}
