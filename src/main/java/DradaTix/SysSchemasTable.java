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
        this.columns = new ColumnMetadata[2];
        this.columns[0] = this.createColumn(0, "CatalogName", 255);
        this.columns[1] = this.createColumn(1, "SchemaName", 255);
        super.initialize();
    }

    @Override
    protected Feature getCustomizationFeature() {
        return Feature.CustomizedSysSchemas;
    }

    @Override
    public List<HttpClient2> getRows(Session session, QueryProperties properties, QueryConditions conditions) throws Exception {
        SchemaInfo[] schemas = null;
        block17: {
            try {
                String catalogName = this.getFilterValue(properties, "CatalogName", conditions);
                RequestConfig config = ((ServerSession)session).getConfig();
                if (config.supports(Feature.SupportMetaQueryFilter)) {
                    schemas = config.getSchemas(catalogName, true);
                    break block17;
                }
                if (!StringUtils.isNullOrEmpty(catalogName) && !StringUtils.isWildcard(catalogName, null)) {
                    if (!config.isEnabled(Feature.SupportsMultipleCatalogs, false) && !StringUtils.equalsIgnoreCase(catalogName, config.getCurrentCatalog())) {
                        schemas = new SchemaInfo[]{};
                        break block17;
                    }
                    schemas = config.getSchemas(catalogName, true);
                    break block17;
                }
                schemas = config.getSchemas(null, true);
            }
            catch (Exception err) {
                if (!this.shouldRethrow(session, err)) break block17;
                throw err;
            }
        }
        ArrayList result = new ArrayList();
        if (schemas != null) {
            ColumnExtension[] javaTypes = this.getColumnExtensions(session);
            ColumnMetadata[] colMetas = mergeColumns(this.columns, javaTypes);
            HashMap<String, Integer> colOrdinals = buildOrdinalMap(colMetas);

            for (int i = 0; i < schemas.length; i ++) {
                SchemaInfo schema = schemas[i];
                Vector rowData = new Vector(colMetas.length);
                rowData.setSize(colMetas.length);
                rowData.set(0, schema.getCatalogName());
                rowData.set(1, schema.getSchemaName());
                applyExtensions(javaTypes, rowData, schema);
                TableRow tuple = new TableRow(new NamedRow("", new RowValues(false, colOrdinals, rowData, null)), true);
                result.add(tuple);
            }
        }
        return result;
    }
}
