package DradaTix;

import java.util.HashSet;
import java.util.Set;

/** Columns of the tables that may be selected but not used in other clauses. */
public class TableMetadata {
    private final Set<String> selectOnly = new HashSet<>();

    public void addSelectOnly(String table, String column) {
        selectOnly.add((table + "." + column).toLowerCase());
    }

    public boolean isSelectOnly(String table, String column) {
        return selectOnly.contains((table + "." + column).toLowerCase());
    }
}
