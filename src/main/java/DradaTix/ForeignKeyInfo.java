/*
 * Carries one foreign-key column's location, its primary and foreign key names, and the referenced
 * column's location. All values are fixed at construction and read back through one getter each.
 */
package DradaTix;

/** A foreign-key column and the key column it refers to. */
class ForeignKeyInfo {
    /**
     * The first four fields name the referencing column and the last four name the referenced one,
     * with the two key names between them.
     */
    private final String catalog, schema, table, column, primaryKeyName, foreignKeyName, refCatalog, refSchema, refTable, refColumn;

    /**
     * Arguments are stored in the order given, with no checks, so a null argument comes back as
     * null from its getter.
     */
    ForeignKeyInfo(String catalog, String schema, String table, String column, String primaryKeyName, String foreignKeyName,
            String refCatalog, String refSchema, String refTable, String refColumn) {
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.column = column;
        this.primaryKeyName = primaryKeyName;
        this.foreignKeyName = foreignKeyName;
        this.refCatalog = refCatalog;
        this.refSchema = refSchema;
        this.refTable = refTable;
        this.refColumn = refColumn;
    }

    public String getCatalogName() { return catalog; }

    public String getSchemaName() { return schema; }

    public String getTableName() { return table; }

    public String getColumnName() { return column; }

    public String getPrimaryKeyName() { return primaryKeyName; }

    public String getForeignKeyName() { return foreignKeyName; }

    public String getReferencedCatalogName() { return refCatalog; }

    public String getReferencedSchemaName() { return refSchema; }

    public String getReferencedTableName() { return refTable; }

    public String getReferencedColumnName() { return refColumn; }
}
