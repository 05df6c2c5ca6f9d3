package DradaTix;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the statement a MERGE through a temporary table is built from: the comparisons of its WHERE go to the
 * criteria listeners, its SET columns to the ColumnTrackers; columns resolve against the table's known columns.
 */
class MergeBuilder implements Plan {
    private final RequestConfig props;
    private final SqlStatement target;
    private final List<CriteriaListener> visitors = new ArrayList<>();

    MergeBuilder(RequestConfig props, SqlStatement target) {
        this.props = props;
        this.target = target;
    }

    void addVisitor(CriteriaListener visitor) {
        visitors.add(visitor);
    }

    void process() throws Exception {
        Condition where = target instanceof UpdateStatement ? ((UpdateStatement) target).getWhereCondition()
                : target instanceof DeleteStatement ? ((DeleteStatement) target).getWhereCondition() : null;
        for (CriteriaListener v : visitors) {
            if (v instanceof ColumnTracker && target instanceof UpdateStatement)
                for (Object o : ((UpdateStatement) target).getAssignments())
                    ((ColumnTracker) v).track((ColumnReference) o, resolveColumn((ColumnReference) o));
            fire(v, where);
        }
    }

    private void fire(CriteriaListener v, Expression e) throws Exception {
        if (e instanceof ComparisonNode)
            v.fireCriteria(this, (ComparisonNode) e);
        else if (e instanceof LogicalNode) {
            fire(v, ((LogicalNode) e).getLeft());
            fire(v, ((LogicalNode) e).getRight());
        }
    }

    /** The column of the statement's table with this name, or null. */
    @Override
    public ColumnMetadata resolveColumn(ColumnReference column) {
        InformationSchemaQueryBuilder t = target.getTable();
        ColumnList cols = ConfigReader.getColumns(props, t.getDatabase(), t.getSchema(), t.getName());
        for (int i = 0; cols != null && i < cols.size(); i++)
            if (cols.getName(i).equalsIgnoreCase(column.getName()))
                return cols.get(i);
        return null;
    }
}
