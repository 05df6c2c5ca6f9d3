package DradaTix;

/** A forward-only cursor over result rows; columns are numbered from 1. */
public interface ResultSet2 {
    boolean next() throws Exception;

    Object getValue(int column, int sqlType) throws Exception;

    ColumnMetadata[] getMetaData() throws Exception;

    void close() throws Exception;
}
