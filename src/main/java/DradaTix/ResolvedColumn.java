package DradaTix;

/** A column of the table an upsert writes. */
class ResolvedColumn {
    private final ColumnMetadata column;

    ResolvedColumn(ColumnMetadata column) {
        this.column = column;
    }

    boolean isKey() {
        return !column.isNullable();
    }
}
