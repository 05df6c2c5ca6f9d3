/*
 * Serves a fixed result set of one row and one column: column "id" of VARCHAR type on the virtual
 * table "#dummy", holding the string "1". Static helpers create instances, expose the shared table
 * descriptor, and test names through TableNames.isDummyName. Reading depends on rowIndex, which
 * starts at -1: next yields the single row once, and seekRow(-1) rewinds so it can be read again.
 * All instances share the static column, row and table arrays.
 */
package DradaTix;

import java.sql.Types;

/**
 * Result set with a single dummy row.
 */
public class EmptyResultSet
    implements ResultSet2
{
    public static EmptyResultSet create() {
        return new EmptyResultSet();
    }

    public static TableInfo getTableInfo() {
        return dummyTable;
    }

    public static boolean isEmptyValue(InformationSchemaQueryBuilder objectName) {
        return isEmptyText(objectName.getName());
    }

    public static boolean isEmptyText(String value) {
        return TableNames.isDummyName(value);
    }

    public static ResultSet2 createEmpty() {
        return EmptyResultSet.create();
    }

    public boolean isStreaming() throws Exception
    {
        return false;
    }

    @Override
    public boolean next() throws Exception
    {
        // rowIndex starts at -1, so the first call moves it to 0 and returns true; each later call
        // moves past 0 and returns false until seekRow(-1) rewinds.
        rowIndex++;
        return rowIndex == 0;
    }

    public boolean seekRow(int index) throws Exception
    {
        // Only rewinding to before the first row is supported; any other index is refused with
        // false and leaves the position unchanged.
        if (index == -1)
        {
            rowIndex = -1;
            return true;
        }

        return false;
    }

    @Override
    public void close() throws Exception
    {
    }

    @Override
    public ColumnMetadata[] getMetaData() throws Exception
    {
        return dummyColumns;
    }

    @Override
    public Object getObject(int i) throws Exception
    {
        Object value = null;
        // getRowCount equals the column count, 1, so only index 0 passes and returns "1"; any
        // other index returns null.
        if (i >= 0 && i < getRowCount())
        {
            value = ((Object[]) dummyRow[0])[i];
        }

        return value;
    }

    @Override
    public Object getValue(int row, int col) throws Exception
    {
        Object value = null;
        // The row argument, checked against getRowCount (1), picks the element of the single row,
        // so row 0 gives "1" and col does not change the result.
        if (row >= 0 && row < getRowCount())
        {
            value = ((Object[]) dummyRow[0])[row];
        }

        return value;
    }

    @Override
    public int getRowCount()
    {
        // Derived from the column array length, which is 1 and is also the number of rows served.
        return dummyColumns.length;
    }

    public int getTotalRows() throws Exception
    {
        return -1;
    }

    public void setContext(RequestContext requestContext)
    {
    }

    private static final ColumnMetadata dummyColumns[] = 
    {
        ColumnMetadata.create(0, "#dummy", "#dummy", "id", "id",
                    new ColumnMetadata("id", Types.VARCHAR, 0))
    };

    private static final Object dummyRow[] = new Object[1];

    private static final TableInfo dummyTable =
        new TableInfo(null, null, "#dummy", "VIRTUAL TABLE", null, null, true, null);
    
    static
    {
        // The static block fills the row once the array exists; getObject and getValue cast
        // dummyRow[0] to Object[] and depend on it being set.
        dummyRow[0] = new Object[] {"1"};
    }
    
    private int rowIndex = -1;
}
