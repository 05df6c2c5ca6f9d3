/*
 * Holds one column's values, and slice copies them from an offset on into a new block.
 */
package DradaTix;

import java.util.ArrayList;
import java.util.List;

/** Rows of one column. */
public class RowBlock {
    final ColumnMetadata column;
    final List<SqlValue> rows = new ArrayList<>();

    public RowBlock(ColumnMetadata column) { this.column = column; }

    public RowBlock slice(int offset) {
        RowBlock b = new RowBlock(column);
        // The offset is capped at the row count, so 5 rows sliced at 7 give an empty block.
        b.rows.addAll(rows.subList(Math.min(offset, rows.size()), rows.size()));
        return b;
    }
}
