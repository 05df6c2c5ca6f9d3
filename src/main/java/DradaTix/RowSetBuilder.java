/*
 * Turns column metadata and Vector rows into a MemoryResultSet that uses the constructor's
 * formatter.
 */
package DradaTix;

import java.util.Vector;

/** Builds an in-memory row set for a session. */
public class RowSetBuilder {
    private final BindFormatter formatter;
    /**
     * Null until setRows runs, so build returns null before then; each setRows call replaces it.
     */
    private MemoryResultSet rowSet;

    public RowSetBuilder(DataSession session, BindFormatter formatter) {
        this.formatter = formatter;
    }

    public RowSetBuilder setRows(ColumnMetadata[] columns, Vector<Vector> rows) {
        rowSet = new MemoryResultSet(columns, formatter);
        for (Vector row : rows)
            rowSet.addRow(row.toArray());
        return this;
    }

    public ResultSet2 build() { return rowSet; }
}
