/*
 * Answers column lookups for one SELECT. A column's table is resolved either to the default table
 * or by reference name within the statement, and its columns come from the caches map keyed by
 * lower-case table name.
 */
package DradaTix;

import java.util.Hashtable;

/** Types of a SELECT's expressions: its tables' columns come from the table schema cache (by lower-case table name). */
public class StatementTypeContext implements TypeContext {
    private final SnowflakeSession session;
    private final SelectStatement statement;
    private final InformationSchemaQueryBuilder defaultTable;
    private final Hashtable<String, ColumnList> caches;

    public StatementTypeContext(SnowflakeSession session, SelectStatement statement, InformationSchemaQueryBuilder defaultTable,
            Hashtable<String, ColumnList> caches) {
        this.session = session;
        this.statement = statement;
        this.defaultTable = defaultTable;
        this.caches = caches;
    }

    @Override
    public ColumnMetadata findColumn(InformationSchemaQueryBuilder table, String name) {
        // A null table means an unqualified column, which goes to the default table; a qualified
        // one is found by its reference name, such as an alias, in the statement.
        InformationSchemaQueryBuilder t = table == null ? defaultTable : statement.findTable(table.getReferenceName());
        // A table that can't be resolved, has no name or isn't cached gives null.
        ColumnList columns = t == null || t.getName() == null ? null : caches.get(t.getName().toLowerCase());
        return columns == null ? null : columns.getColumn(name);
    }

    /** The DefaultColumnSize setting, 2000 when unset. */
    @Override
    public int getDefaultSize() {
        return StringUtils.toInt(session.getProperty("DefaultColumnSize"), 2000);
    }
}
