package DradaTix;

/** A query plan: knows the columns its tables have. */
public interface Plan {
    ColumnMetadata resolveColumn(ColumnReference column) throws Exception;
}
