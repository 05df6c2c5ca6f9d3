/*
 * Collects columns and rows, then copies each row into a new MemoryResultSet that uses the given
 * formatter.
 */
package DradaTix;

import java.util.Vector;

/** Builds an in-memory result: its columns and rows (Object[] each). */
class ResultSetBuilder {
    private final BindFormatter formatter;
    /**
     * Defaults to no columns and no rows, so build without setData gives an empty result.
     */
    private ColumnMetadata[] columns = new ColumnMetadata[0];
    private Vector<Object[]> rows = new Vector<>();

    ResultSetBuilder(QueryConnection connection, BindFormatter formatter) {
        this.formatter = formatter;
    }

    /**
     * The passed array and Vector are kept, not copied; each row must be an Object[] for build to
     * iterate it.
     */
    ResultSetBuilder setData(ColumnMetadata[] columns, Vector rows) {
        this.columns = columns;
        this.rows = rows;
        return this;
    }

    ResultSet2 build() {
        MemoryResultSet rs = new MemoryResultSet(columns, formatter);
        for (Object[] row : rows)
            rs.addRow(row);
        return rs;
    }
}
