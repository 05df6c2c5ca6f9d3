package DradaTix;

/** Tells whether an upsert's match column is a key of the table: a column that is not nullable. */
class KeyResolver {
    private final MergeBuilder merger;

    KeyResolver(MergeBuilder merger) {
        this.merger = merger;
    }

    ResolvedColumn resolve(BaseExpression column) {
        ColumnMetadata c = merger.resolveColumn(new ColumnReference((InformationSchemaQueryBuilder) null, column.getName()));
        return c == null ? null : new ResolvedColumn(c);
    }
}
