package DradaTix;

import java.util.List;

/** A table as metadata lists it: where it is, its kind, its remarks and the flags of what it allows. */
public class TableInfo {
    final String catalog, schema, name, type, alias, remarks;
    final boolean readOnly;
    final List<String> flags;

    public TableInfo(String catalog, String schema, String name, String type, String alias, String remarks, boolean readOnly,
            List<String> flags) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.type = type;
        this.alias = alias;
        this.remarks = remarks;
        this.readOnly = readOnly;
        this.flags = flags;
    }
}
