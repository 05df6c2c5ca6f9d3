package DradaTix;

/** One column of a primary key, as SHOW PRIMARY KEYS lists it (its sequence and rely flag are not kept). */
public class PrimaryKeyInfo {
    public final String catalog, schema, table, column, keyName;

    public PrimaryKeyInfo(String catalog, String schema, String table, String column, String sequence, String keyName, String rely) {
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.column = column;
        this.keyName = keyName;
    }

    public String getCatalogName() { return catalog; }

    public String getSchemaName() { return schema; }

    public String getTableName() { return table; }

    public String getColumnName() { return column; }

    public String getKeyName() { return keyName; }
}
