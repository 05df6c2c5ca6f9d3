/*
 * Holds one procedure or function's metadata in final fields that only the constructor assigns,
 * with no behaviour of its own.
 */
package DradaTix;

import java.util.List;

/** A procedure or function: where it is, its signature, its kind and remarks. */
public class FunctionInfo {
    final String catalog, schema, name, signature, kind, remarks;
    final boolean returnsTable;
    /**
     * The caller's list reference is kept as it is, not copied.
     */
    final List<String> properties;

    public FunctionInfo(String catalog, String schema, String name, String signature, String kind, boolean returnsTable, String remarks,
            List<String> properties) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.signature = signature;
        this.kind = kind;
        this.returnsTable = returnsTable;
        this.remarks = remarks;
        this.properties = properties;
    }
}
