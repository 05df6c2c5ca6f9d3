package DradaTix;

/** A schema of a catalog. */
public class Schema {
    final String catalog, name, remarks;

    public Schema(String catalog, String name, String remarks) {
        this.catalog = catalog;
        this.name = name;
        this.remarks = remarks;
    }
}
