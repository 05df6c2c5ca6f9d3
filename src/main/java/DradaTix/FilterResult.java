package DradaTix;

import java.util.Hashtable;
import java.util.List;

public interface FilterResult {
    FilterStatus getStatus();

    /** The statement parts that cannot be handed on. */
    List<Object> getItems();

    /** The same parts, by clause. */
    Hashtable<ClauseType, List<Object>> getClauseItems();

    String getMessage();
}
