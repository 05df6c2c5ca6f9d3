/*
 * Keeps rows in memory: addRow appends them, then next walks forward one at a time with a cursor
 * that starts before the first row. getValue runs CHAR and VARCHAR values through the formatter
 * when one is set.
 */
package DradaTix;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/** Rows kept in memory, read as a cursor; text columns are written with the formatter. */
public class MemoryResultSet implements ResultSet2 {
    private final ColumnMetadata[] columns;
    private final BindFormatter formatter;
    private final List<Object[]> rows = new ArrayList<>();
    private int current = -1;

    public MemoryResultSet(ColumnMetadata[] columns, BindFormatter formatter) {
        this.columns = columns;
        this.formatter = formatter;
    }

    public void addRow(Object[] row) { rows.add(row); }

    @Override
    public boolean next() { return ++current < rows.size(); }

    @Override
    public Object getValue(int column, int sqlType) {
        // Columns are 1-based; calling this before next or after close indexes outside the list
        // and throws.
        Object v = rows.get(current)[column - 1];
        return v != null && formatter != null && (sqlType == Types.VARCHAR || sqlType == Types.CHAR) ? formatter.format(v) : v;
    }

    @Override
    public ColumnMetadata[] getMetaData() { return columns; }

    /**
     * Closing moves the cursor to the end, so a later next returns false.
     */
    @Override
    public void close() { current = rows.size(); }
}
