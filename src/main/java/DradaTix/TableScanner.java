/*
 * Holds what a table scan needs: the value node, the cache control it reads through, and the table
 * name. It builds column metadata from scanned column objects. Subclasses supply createCopy, and
 * the copy constructor carries the remarks along.
 */
package DradaTix;

/** Scans a table: builds the metadata of its columns. */
public abstract class TableScanner implements ScanOperation {
    protected final ValueNode node;
    private final CacheControl cacheControl;
    protected final String table;
    private String remarks;

    protected TableScanner(ValueNode node, CacheControl cacheControl, String table) {
        this.node = node;
        this.cacheControl = cacheControl;
        this.table = table;
    }

    protected TableScanner(TableScanner other) {
        this(other.node, other.cacheControl, other.table);
        // The delegated constructor takes no remarks, so they are copied here.
        this.remarks = other.remarks;
    }

    protected abstract ScanOperation createCopy() throws Exception;

    protected ColumnMetadata buildColumn(String table, int columnId, int state, ColumnObject colObj) throws Exception {
        // The column's name and label both come from colObj.name, and its type and size from
        // colObj. Only a state of 0 sets the flag given at that position.
        return new ColumnMetadata(columnId, null, null, table, null, colObj.name, colObj.name, colObj.type, 0, colObj.size, 0, 0, false, false,
                false, true, true, false, state == 0, null, null, null);
    }

    /** The connection the scan reads through. */
    protected CacheControl getConnection() { return cacheControl; }

    public String getRemarks() { return remarks; }

    protected void setRemarks(String remarks) { this.remarks = remarks; }
}
