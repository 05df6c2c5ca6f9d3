package DradaTix;

/** What describing a statement gives: its result columns and its parameters. */
public class DescribeResult {
    final ColumnMetadata[] columns;
    final BindMetadata[] binds;

    public DescribeResult(ColumnMetadata[] columns, BindMetadata[] binds) {
        this.columns = columns;
        this.binds = binds;
    }
}
