/*
 * Inserts the rows of a RowSource into the configured table with one prepared INSERT that has one
 * parameter per mapped column. It executes the batch every windowSize rows and once more at the
 * end. Call setTable and setColumnMappings before load.
 */
package DradaTix;

import java.sql.PreparedStatement;

/** Loads rows into a table in JDBC batches. */
public class BulkLoader {
    private final StatementFactory factory;
    private final int windowSize;
    private InformationSchemaQueryBuilder table;
    private ColumnMetadata[] columns;

    public BulkLoader(StatementFactory factory, int windowSize) {
        this.factory = factory;
        this.windowSize = windowSize;
    }

    public void setTable(InformationSchemaQueryBuilder table) { this.table = table; }

    public String getTableName() { return SqlGenerator.getInstance().generate(table); }

    /** The target columns, in the order of the values of each row. */
    public void setColumnMappings(ColumnMetadata[] columns) { this.columns = columns; }

    public ColumnMetadata[] getColumns() { return columns; }

    public void load(RowSource source) throws Exception {
        ExpressionList values = new ExpressionList<>();
        for (ColumnMetadata c : columns)
            values.add(new ColumnAssignment(c.getName(), new ValueNode(ValueType.PARAMETER, "?")));
        StatementContext insert = new StatementContext();
        insert.setTable(table);
        insert.setValues(values);
        ResultSet2 rows = source.getRows();
        try (PreparedStatement ps = factory.getConnection().prepareStatement(factory.generateSql(insert))) {
            // n counts rows from 1. With windowSize 100 and 250 rows, batches run after rows 100
            // and 200, and the final call sends the last 50. A windowSize of 0 or less sends
            // everything at the end.
            for (int n = 1; rows.next(); n++) {
                for (int i = 0; i < columns.length; i++)
                    ps.setObject(i + 1, rows.getValue(i + 1, columns[i].getType()), columns[i].getType());
                ps.addBatch();
                if (windowSize > 0 && n % windowSize == 0)
                    ps.executeBatch();
            }
            ps.executeBatch();
        }
    }
}
