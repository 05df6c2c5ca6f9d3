package DradaTix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** The SET columns of a merged UPDATE: their temporary-table columns, by parameter name their bindings, and upsert keys. */
class ColumnTracker implements CriteriaListener {
    final List<ColumnDescriptor> columns = new ArrayList<>();
    final Hashtable<String, BaseExpression> byName = new Hashtable<>();
    final List keys = new ArrayList();

    ColumnTracker(SqlDialect dialect) {
    }

    /** A SET column bound to a parameter, with the table's column (or null). */
    void track(ColumnReference assignment, ColumnMetadata column) {
        if (!assignment.isParameter())
            return;
        ColumnDescriptor d = new ColumnDescriptor();
        d.name = assignment.getName();
        d.nullable = column == null || column.isNullable();
        if (column != null) {
            d.internalType = column.getProperty("sf_internaltype");
            d.precision = String.valueOf(column.getPrecision());
            d.scale = String.valueOf(column.getScale());
        }
        columns.add(d);
        byName.put(assignment.getBindName(), assignment);
    }

    /** The criteria are the CriteriaColumnCollector's. */
    @Override
    public void fireCriteria(Plan plan, ComparisonNode comparison) {
    }
}
