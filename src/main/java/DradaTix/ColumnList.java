/*
 * Holds a table's columns in zero-based order, with per-index accessors that each delegate to the
 * ColumnMetadata at that position.
 */
package DradaTix;

import java.util.ArrayList;

/** The columns of a table. */
public class ColumnList extends ArrayList<ColumnMetadata> {
    public int getColumnCount() { return size(); }

    /**
     * An index outside the list throws IndexOutOfBoundsException from ArrayList.get.
     */
    public int getColumnType(int index) { return get(index).getType(); }

    /**
     * Matches names without regard to case. With duplicate names the first wins, and null is
     * returned when nothing matches.
     */
    public ColumnMetadata getColumn(String name) {
        for (ColumnMetadata c : this)
            if (StringUtils.equalsIgnoreCase(c.getName(), name))
                return c;
        return null;
    }

    public String getName(int index) { return get(index).getName(); }

    /**
     * Returns the same value as getColumnCount.
     */
    public int getCount() { return size(); }

    public boolean isNullable(int index) { return get(index).isNullable(); }

    public int getPrecision(int index) { return get(index).getPrecision(); }

    public int getScale(int index) { return get(index).getScale(); }

    public boolean isAutoIncrement(int index) { return get(index).isAutoIncrement(); }

    /** A property of the column (sf_internaltype, sf_numeric_precision, ...), or null. */
    public String getAttribute(int index, String name) { return get(index).getProperty(name); }
}
