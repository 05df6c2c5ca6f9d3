/*
 * System table that lists catalog and schema names, optionally filtered by a CatalogName value
 * taken from the query. initialize defines the two columns before the base class sets itself up.
 * getRows asks the connection's schema config for schemas and turns each one into a row shaped to
 * the selected columns. When the lookup fails and shouldRethrow says no, the result is an empty
 * list.
 */
package DradaTix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class SysSchemasTable extends SystemTable {
    public SysSchemasTable() {
        super("sys_schemas");
    }

    @Override
    public void initialize() throws Exception {
        // Columns must be assigned before super.initialize runs.
        this.columns = new ColumnMetadata[2];
        this.columns[0] = this.stringColumn(0, "CatalogName", 255);
        this.columns[1] = this.stringColumn(1, "SchemaName", 255);
        super.initialize();
    }

    @Override
    protected Feature getCustomizationFeature() {
        return Feature.CustomizedSysSchemas;
    }

    @Override
    public List<HttpClient2> getRows(ConnectionContext connection, SelectStatement query, Object[] parameters) throws Exception {
        SchemaInfo[] schemas = null;
        // The labelled block lets every branch jump straight to row building once schemas is
        // chosen.
        block17: {
            try {
                String catalogName = this.getParameter(query, "CatalogName", parameters);
                SchemaMetadata config = connection.getConfig();
                // If the config can filter by itself, the catalog name is passed on as given.
                if (config.supports(Feature.SupportMetaQueryFilter)) {
                    schemas = config.getSchemas(catalogName, true);
                    break block17;
                }
                // A real catalog name is used only when the config handles several catalogs or the
                // name matches the current catalog, ignoring case. Otherwise the result is empty.
                // A missing or wildcard name fetches every schema.
                if (!StringUtils.isNullOrEmpty(catalogName) && !StringUtils.isWildcard(catalogName, null)) {
                    if (!config.isEnabled(Feature.SupportsMultipleCatalogs, false) && !StringUtils.equalsIgnoreCase(catalogName, config.getCatalog())) {
                        schemas = new SchemaInfo[]{};
                        break block17;
                    }
                    schemas = config.getSchemas(catalogName, true);
                    break block17;
                }
                schemas = config.getSchemas(null, true);
            }
            catch (Exception err) {
                // Swallowed errors leave schemas null, which gives an empty result.
                if (!this.shouldRethrow(connection, err)) break block17;
                throw err;
            }
        }
        ArrayList result = new ArrayList();
        if (schemas != null) {
            SelectedColumn[] outputCols = this.getSelectedColumns(connection);
            ColumnMetadata[] colMetas = selectColumns(this.columns, outputCols);
            HashMap<String, Integer> colOrdinals = buildColumnIndex(colMetas);

            for (int i = 0; i < schemas.length; i ++) {
                SchemaInfo schema = schemas[i];
                // setSize fills the vector with nulls so indexes 0 and 1 can be set. It assumes at
                // least two selected columns.
                Vector rowData = new Vector(colMetas.length);
                rowData.setSize(colMetas.length);
                rowData.set(0, schema.getCatalogName());
                rowData.set(1, schema.getSchemaName());
                applySelectedColumns(outputCols, rowData, schema);
                result.add(newRow(colOrdinals, rowData));
            }
        }
        return result;
    }
}
