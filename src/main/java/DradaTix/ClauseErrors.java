/*
 * Builds DriverExceptions that name a column and table a clause cannot use, and checks table
 * metadata for select-only columns.
 */
package DradaTix;

final class ClauseErrors {
    private ClauseErrors() {
    }

    static DriverException create(InformationSchemaQueryBuilder table, BaseExpression column) {
        return create(table, column, "table reference");
    }

    /**
     * The clause's enum name is upper-cased, so Where gives "WHERE clause" and OrderBy gives
     * "ORDERBY clause".
     */
    static DriverException create(InformationSchemaQueryBuilder table, BaseExpression column, ClauseType clause) {
        return create(table, column, clause.name().toUpperCase() + " clause");
    }

    static DriverException create(InformationSchemaQueryBuilder table, BaseExpression column, String context) {
        return new DriverException("The column '" + column.getName() + "' of table '" + table.getName() + "' cannot be used in the " + context + ".");
    }

    /** Whether the column is one the table lets be selected only. */
    static boolean isUnchecked(String column, InformationSchemaQueryBuilder table, TableMetadata metadata) {
        // Without metadata, no column counts as select-only.
        return metadata != null && metadata.isSelectOnly(table.getName(), column);
    }
}
