/*
 * Stores the catalog and schema names once and returns them unchanged through the two getters.
 */
package DradaTix;

/** A schema of a catalog. */
class SchemaInfo {
    private final String catalog, schema;

    SchemaInfo(String catalog, String schema) {
        this.catalog = catalog;
        this.schema = schema;
    }

    public String getCatalogName() { return catalog; }

    public String getSchemaName() { return schema; }
}
