package DradaTix;

import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Base of the virtual system tables (sys_schemas, sys_keycolumns, ...): their columns, the
 * values their WHERE clause gives for a column, and their rows as named values.
 */
abstract class SystemTable {
    protected final String name;
    protected ColumnMetadata[] columns;

    protected SystemTable(String name) {
        this.name = name;
    }

    /** Defines the columns; subclasses set them, then call this. */
    public void initialize() throws Exception {
    }

    /**
     * The query and parameters let a table narrow its rows through getColumnFilter.
     */
    public abstract List<HttpClient2> getRows(ConnectionContext connection, SelectStatement query, Object[] parameters) throws Exception;

    /** The feature that lets a connection add columns to this table, if any. */
    protected Feature getCustomizationFeature() {
        return null;
    }

    /**
     * In all these helpers the ordinal is unused; a column's place is its index in the array it is
     * put in.
     */
    protected static ColumnMetadata stringColumn(int ordinal, String name, int size) {
        return new ColumnMetadata(name, Types.VARCHAR, size);
    }

    protected static ColumnMetadata booleanColumn(int ordinal, String name) {
        return new ColumnMetadata(name, Types.BOOLEAN, 1);
    }

    protected static ColumnMetadata intColumn(int ordinal, String name) {
        return new ColumnMetadata(name, Types.INTEGER, 10);
    }

    protected static ColumnMetadata timestampColumn(int ordinal, String name) {
        return new ColumnMetadata(name, Types.TIMESTAMP, 23);
    }

    /** The value the WHERE clause requires of the column (name = value, or name = ? bound to the parameters), else null. */
    protected static String getParameter(SelectStatement query, String column, Object[] parameters) {
        ColumnFilter f = getColumnFilter(query, column, parameters);
        // Only an = value is returned; a LIKE pattern on the column is ignored here.
        return f.name;
    }

    /** The column's value (=) or LIKE pattern in the WHERE clause's AND-ed comparisons. */
    protected static ColumnFilter getColumnFilter(SelectStatement query, String column, Object[] parameters) {
        ColumnFilter f = new ColumnFilter();
        // Counts ? markers in the order they are met, so the i-th marker takes parameters[i]. It
        // is an array so the recursion can share it.
        int[] marker = {0};
        // A null query or WHERE leaves the filter empty, so every value matches.
        find(query == null ? null : query.getWhere(), column, parameters, marker, f);
        return f;
    }

    private static void find(Expression e, String column, Object[] parameters, int[] marker, ColumnFilter f) {
        // Only AND branches are walked; comparisons under any other logical operator give no
        // value.
        if (e instanceof LogicalNode && ((LogicalNode) e).getOperator() == LogicalOperator.And) {
            // Left before right, so markers are numbered in the order they are met.
            find(((LogicalNode) e).getLeft(), column, parameters, marker, f);
            find(((LogicalNode) e).getRight(), column, parameters, marker, f);
        } else if (e instanceof ComparisonNode) {
            ComparisonNode c = (ComparisonNode) e;
            String value = null;
            if (c.getRight() instanceof ValueNode && ((ValueNode) c.getRight()).isParameter()) {
                // Every ? advances the counter, even one on another column, so that later markers
                // keep their indexes.
                int i = marker[0]++;
                // A missing or null parameter gives no value, and the comparison is then not used.
                value = parameters != null && i < parameters.length && parameters[i] != null ? parameters[i].toString() : null;
            } else if (c.getRight() instanceof ValueNode)
                value = ((ValueNode) c.getRight()).getText();
            // Column names match ignoring case. A later comparison overwrites an earlier one: a =
            // 'x' AND a = 'y' gives y. Operators other than = and LIKE add nothing.
            if (StringUtils.equalsIgnoreCase(column, c.getColumnName()) && value != null) {
                if (c.getOperator() == Operator.EQUAL)
                    f.name = value;
                else if (c.getOperator() == Operator.LIKE)
                    f.pattern = value;
            }
        }
    }

    /** Whether a metadata error is passed on; a source that doesn't offer the metadata gives no rows instead. */
    protected static boolean shouldRethrow(ConnectionContext connection, Exception e) {
        return !ErrorFactory.isIgnorable(e);
    }

    /** The columns the connection adds to this table. */
    protected SelectedColumn[] getSelectedColumns(ConnectionContext connection) {
        Feature f = getCustomizationFeature();
        SelectedColumn[] added = connection.getAddedColumns(name);
        // Never null. It is empty when the connection adds nothing, or when the table has a
        // feature and isEnabled reports false for it.
        return added == null || f != null && !connection.getConfig().isEnabled(f, false) ? new SelectedColumn[0] : added;
    }

    /** The table's columns followed by the added ones. */
    protected static ColumnMetadata[] selectColumns(ColumnMetadata[] columns, SelectedColumn[] added) {
        int n = added == null ? 0 : added.length;
        // copyOf keeps the fixed columns in front; the new slots are filled below.
        ColumnMetadata[] all = java.util.Arrays.copyOf(columns, columns.length + n);
        for (int i = 0; i < n; i++)
            all[columns.length + i] = stringColumn(columns.length + i, added[i].name, 2000);
        return all;
    }

    protected static HashMap<String, Integer> buildColumnIndex(ColumnMetadata[] columns) {
        HashMap<String, Integer> index = new HashMap<>();
        for (int i = 0; i < columns.length; i++)
            index.put(columns[i].getName(), i);
        return index;
    }

    /** Fills the added columns (after the fixed ones) from the row's source object. */
    protected static void applySelectedColumns(SelectedColumn[] added, Vector data, Object source) throws Exception {
        for (int i = 0; i < added.length; i++)
            data.set(data.size() - added.length + i, added[i].valueOf(source));
    }

    /** A row: each column's value, by column name. */
    protected static HttpClient2 newRow(HashMap<String, Integer> index, Vector data) {
        HttpClient2 row = new HttpClient2();
        // Sorted by index, so values are set in column order.
        index.entrySet().stream().sorted(Map.Entry.comparingByValue())
                .forEach(e -> row.set(e.getKey(), data.get(e.getValue()) == null ? null : data.get(e.getValue()).toString()));
        return row;
    }

    /** A column's required value or LIKE pattern. */
    static class ColumnFilter {
        String name, pattern;

        /** Whether a value passes: it matches the pattern, or equals the value (case ignored), or nothing is required. */
        boolean matches(String value) {
            // When both are set, a pattern wins over an = value; a null name means no requirement.
            return pattern != null ? StringUtils.matchesPattern(pattern, value) : name == null || StringUtils.equalsIgnoreCase(name, value);
        }
    }
}
