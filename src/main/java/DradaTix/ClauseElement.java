/*
 * Default membership test using the list's equals-based contains; a null list holds nothing.
 */
package DradaTix;

import java.util.List;

public interface ClauseElement {
    default boolean isPartOf(List<?> clauses) {
        return clauses != null && clauses.contains(this);
    }
}
