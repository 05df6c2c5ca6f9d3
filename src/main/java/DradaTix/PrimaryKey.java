package DradaTix;

import java.util.List;

/** A column of a table's primary key: its position in the key and the key's name. */
public class PrimaryKey {
    final short sequence;
    final String name, catalog, schema, table, column;
    final List<String> properties;

    public PrimaryKey(short sequence, String name, String catalog, String schema, String table, String column, List<String> properties) {
        this.sequence = sequence;
        this.name = name;
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.column = column;
        this.properties = properties;
    }
}
