package DradaTix;

import java.util.List;

final class QueryUtils {
    private QueryUtils() {
    }

    static boolean hasItems(List<?> list) {
        return list != null && !list.isEmpty();
    }

    /** A SELECT over a comma list of several tables. */
    static boolean isJoinCandidate(SelectStatement select) {
        return select.getFrom() != null && select.getFrom().size() > 1;
    }
}
