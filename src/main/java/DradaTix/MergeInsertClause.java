package DradaTix;

/** WHEN NOT MATCHED THEN INSERT (columns) VALUES (their values); the columns are ColumnReferences bound to values. */
public class MergeInsertClause {
    final ExpressionList columns;

    public MergeInsertClause(ExpressionList columns) {
        this.columns = columns;
    }
}
