package DradaTix;

/**
 * A forward-only cursor over result rows. Columns are numbered from 1 by the JDBC-backed cursors and
 * from 0 by the Snowflake result sets, as their callers number them.
 */
public interface ResultSet2 {
    boolean next() throws Exception;

    Object getValue(int column, int sqlType) throws Exception;

    ColumnMetadata[] getMetaData() throws Exception;

    void close() throws Exception;

    /** A value in the type of its column. */
    default Object getObject(int column) throws Exception {
        return getValue(column, getMetaData()[column].getType());
    }

    default boolean isNullAt(int column) throws Exception {
        return getObject(column) == null;
    }

    default int getColumnCount() throws Exception {
        return getMetaData().length;
    }

    /** The rows a DML statement changed: the sum of its count columns. */
    default int getUpdateCount() throws Exception {
        int n = 0;
        if (next())
            for (int i = 0; i < getMetaData().length; i++)
                n += ((Number) getValue(i, java.sql.Types.BIGINT)).intValue();
        return n;
    }

    default int getRowCount() throws Exception {
        return -1;
    }

    /** Whether the rows at hand were all downloaded. */
    default boolean isChunkReady() throws Exception {
        return false;
    }

    default boolean isBuffered() {
        return false;
    }

    /** Moves to the next result of a multi-statement request; false when there is none. */
    default boolean nextResult() throws Exception {
        return false;
    }
}
