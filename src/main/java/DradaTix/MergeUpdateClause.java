package DradaTix;

/** WHEN MATCHED THEN UPDATE SET column = value, ...; the columns are ColumnReferences bound to values. */
public class MergeUpdateClause {
    final ExpressionList columns;

    public MergeUpdateClause(ExpressionList columns) {
        this.columns = columns;
    }
}
