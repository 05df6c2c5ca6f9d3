/*
 * Inserts a cursor's rows. insert prepares a statement from SQL a subclass builds, then insertRows
 * binds each row's mapped values into a batch, sending it every windowSize rows and once more at
 * the end. Try-with-resources closes the statement even when a step throws, and the returned count
 * sums the batch results.
 */
package DradaTix;

import java.sql.PreparedStatement;

/** Inserts the rows of a cursor into a table through a prepared statement, in batches. */
public abstract class InsertStatement {
    protected final StatementFactory factory;
    protected final SessionLogger logger;
    protected BulkLoader bulkLoader;

    public InsertStatement(StatementFactory factory, SessionLogger logger, int cacheTimeout) {
        this.factory = factory;
        this.logger = logger;
    }

    /**
     * Inserts the cursor's rows: its column i+1 goes to columns[mappings[i]], unless mappings[i] is -1.
     */
    public UpdateResult insert(ResultSet2 cursor, InformationSchemaQueryBuilder table, ColumnMetadata[] columns, Integer[] mappings, Options options) throws Exception {
        try (PreparedStatement ps = prepareInsert(table, columns, mappings, options)) {
            return insertRows(ps, cursor, columns, mappings, options);
        }
    }

    protected abstract String buildInsertSql(InformationSchemaQueryBuilder table, ColumnMetadata[] columns, Integer[] mappings, Options options) throws Exception;

    protected PreparedStatement prepareInsert(InformationSchemaQueryBuilder table, ColumnMetadata[] columns, Integer[] mappings, Options options) throws Exception {
        return factory.getConnection().prepareStatement(buildInsertSql(table, columns, mappings, options));
    }

    protected UpdateResult insertRows(PreparedStatement ps, ResultSet2 cursor, ColumnMetadata[] columns, Integer[] mappings, Options options) throws Exception {
        // The millisecond timeout becomes whole seconds, e.g. 2500 gives 2. Anything under 1000
        // gives 0, which JDBC treats as no limit.
        ps.setQueryTimeout(options.timeoutMillis / 1000);
        ColumnMetadata[] targets = InsertHelper.mapColumns(columns, mappings);
        int[] types = new int[targets.length];
        for (int i = 0; i < types.length; i++)
            types[i] = targets[i].getType();
        UpdateResult result = new UpdateResult();
        // n counts rows from 1 and decides when a full window is sent.
        for (int n = 1; cursor.next(); n++) {
            Object[] data = new Object[types.length];
            // i walks the cursor's columns and p the packed parameter slots. E.g. mappings
            // {2,-1,0} read cursor columns 1 and 3 into slots 0 and 1, typed as columns[2] and
            // columns[0].
            for (int i = 0, p = 0; i < mappings.length; i++)
                if (mappings[i] != -1)
                    data[p] = cursor.getValue(i + 1, types[p++]);
            addRow(ps, data, types);
            // With windowSize 100, batches are sent after rows 100, 200 and so on. A windowSize of
            // 0 or less sends all rows in one batch at the end.
            if (options.windowSize > 0 && n % options.windowSize == 0)
                result.rowCount += flush(ps).rowCount;
        }
        // Sends whatever rows are left. An empty batch gives an empty count array and adds
        // nothing.
        result.rowCount += flush(ps).rowCount;
        return result;
    }

    protected void addRow(PreparedStatement ps, Object[] data, int[] paramTypes) throws Exception {
        for (int i = 0; i < data.length; i++)
            ps.setObject(i + 1, data[i], paramTypes[i]);
        ps.addBatch();
    }

    protected UpdateResult flush(PreparedStatement ps) throws Exception {
        UpdateResult result = new UpdateResult();
        for (int count : ps.executeBatch())
            result.rowCount += count < 0 ? 1 : count;
        return result;
    }
}
