package DradaTix;

class TableScanEnricher extends TableScanner
{   
    
    public TableScanEnricher(TableSource q, CacheControl cacheControl, String table)
    {
        super((ValueNode) q.getNode(), cacheControl, table);
    }
    
    private TableScanEnricher(TableScanEnricher n)
        throws Exception
    {
        super(n);
    }

    @Override
    protected ScanOperation createCopy()
        throws Exception
    {
        return new TableScanEnricher(this);
    }
    
    @Override
    protected ColumnInfo buildColumn(String table, int columnId, int state, ColumnObject colObj)
        throws Exception
    {
        ColumnInfo column = super.buildColumn(table, columnId, state, colObj);
        ColumnProperty columnProperty = colObj.getProperty();
        ExtraDataParser helper = new ExtraDataParser(getConnection().getSettings());
        ExtraData extraData = columnProperty.getExtraData();
        DataFeedInfo dataFeedInfo = helper.parse(extraData);
        ColumnInfo value = new ColumnInfo(column.getOrdinal(), column.getCatalogName(), column.getSchemaName(), column.getTableName(), column.getColumnName(), column.getColumnLabel(), column.getSqlType(), DataTypes.toSqlType(dataFeedInfo.nativeType), column.getDisplaySize(), dataFeedInfo.length, dataFeedInfo.precision, dataFeedInfo.scale, column.getNullable(), column.isAutoIncrement(), column.isCaseSensitive(), column.isSearchable(), column.isCurrency(), column.isSigned(), column.isReadOnly(), column.isWritable(), column.isDefinitelyWritable(), ColumnFlags.of((ColumnDescriptor) column));
        setRemarks(helper.format(extraData, null));
        return value;
    }
}
