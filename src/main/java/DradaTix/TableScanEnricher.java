/*
 * Table scanner that takes each column's metadata from the base scanner and then applies data-feed
 * details parsed from the column's extra data. When a native type is found, the column is rebuilt
 * with that type's SQL type and the parsed scale, length and precision, keeping every other
 * attribute; otherwise the base column is returned unchanged. createCopy uses the private copy
 * constructor, so copies keep this behaviour.
 */
package DradaTix;

class TableScanEnricher extends TableScanner
{   
    
    public TableScanEnricher(TableSource source, CacheControl cacheControl, String table)
    {
        super((ValueNode) source.getNode(), cacheControl, table);
    }
    
    private TableScanEnricher(TableScanEnricher other)
        throws Exception
    {
        super(other);
    }

    @Override
    protected ScanOperation createCopy()
        throws Exception
    {
        return new TableScanEnricher(this);
    }
    
    @Override
    protected ColumnMetadata buildColumn(String table, int columnId, int state, ColumnObject colObj)
        throws Exception
    {
        ColumnMetadata column = super.buildColumn(table, columnId, state, colObj);
        ColumnProperty columnProperty = colObj.getProperty();
        ExtraDataParser helper = new ExtraDataParser(getConnection().getSettings());
        ExtraData extraData = columnProperty.getExtraData();
        DataFeedInfo dataFeedInfo = helper.parse(extraData);
        ColumnMetadata value = dataFeedInfo.nativeType == null ? column : new ColumnMetadata(column.ordinal, column.catalog, column.schema, column.table, column.alias, column.name, column.label, DataTypes.toSqlType(dataFeedInfo.nativeType), dataFeedInfo.scale, dataFeedInfo.length, dataFeedInfo.precision, column.dimension, column.identity, column.caseSensitive, column.money, column.nullable, column.searchable, column.signed, column.writable, column.remarks, column.defaultValue, column.properties);
        // Remarks are set from the formatted extra data for every column built, whether or not a
        // native type was found.
        setRemarks(helper.format(extraData, null));
        return value;
    }
}
