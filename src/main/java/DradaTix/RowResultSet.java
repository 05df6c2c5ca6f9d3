/*
 * Moves an index through a list of string arrays: next advances it, getValue reads the current
 * row, and every column reports as VARCHAR.
 */
package DradaTix;

import java.sql.Types;
import java.util.List;

/** Text rows in memory, read as a cursor; columns numbered from 0. */
class RowResultSet implements ResultSet2 {
    private final String[] names;
    private final List<String[]> rows;
    /**
     * Starts before the first row, so next must be called before getValue.
     */
    private int current = -1;

    RowResultSet(String[] names, List<String[]> rows) {
        this.names = names;
        this.rows = rows;
    }

    @Override
    public boolean next() {
        // The increment comes before the comparison: with 2 rows, the calls return true, true,
        // then false.
        return ++current < rows.size();
    }

    @Override
    public Object getValue(int column, int sqlType) {
        return rows.get(current)[column];
    }

    @Override
    public ColumnMetadata[] getMetaData() {
        ColumnMetadata[] cols = new ColumnMetadata[names.length];
        for (int i = 0; i < names.length; i++)
            cols[i] = new ColumnMetadata(names[i], Types.VARCHAR, 0);
        return cols;
    }

    @Override
    public void close() {
        // Closing puts the index at the end, so later next calls return false.
        current = rows.size();
    }
}
