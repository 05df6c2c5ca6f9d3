package DradaTix;

/** A procedure the driver itself offers (run by the metadata delegate, not the service). */
public class ProcedureInfo {
    final String catalog, schema, name, remarks;

    public ProcedureInfo(String catalog, String schema, String name, String remarks) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.remarks = remarks;
    }
}
