/*
 * Wraps a JDBC ResultSet as a ResultSet2: rows advance with next, values come through getObject,
 * and the column metadata is rebuilt on each call.
 */
package DradaTix;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

/** A ResultSet2 over a JDBC result set; closing it closes its statement. */
public class JdbcCursor implements ResultSet2 {
    private final ResultSet rs;

    public JdbcCursor(ResultSet rs) { this.rs = rs; }

    @Override
    public boolean next() throws Exception { return rs.next(); }

    @Override
    public Object getValue(int column, int sqlType) throws Exception { return rs.getObject(column); }

    @Override
    public ColumnMetadata[] getMetaData() throws Exception {
        ResultSetMetaData md = rs.getMetaData();
        ColumnMetadata[] cols = new ColumnMetadata[md.getColumnCount()];
        for (int i = 0; i < cols.length; i++)
            cols[i] = new ColumnMetadata(md.getColumnLabel(i + 1), md.getColumnType(i + 1), md.getColumnDisplaySize(i + 1));
        return cols;
    }

    @Override
    public void close() throws Exception {
        rs.getStatement().close();
    }
}
