/*
 * Serves a system table that lists primary-key and foreign-key columns. initialize declares twelve
 * output columns. getRows pulls catalog, schema and table restrictions from the query and fetches
 * key information from the connection's schema metadata. The IsKey and IsForeignKey restrictions
 * choose which of the two lookups run. Primary-key rows come first and foreign-key rows follow,
 * each filtered by the ColumnName restriction and shaped to the selected columns. A failed lookup
 * is rethrown when shouldRethrow says so, and empties the whole result when the error is
 * ignorable. Otherwise the rows gathered so far are kept.
 */
package DradaTix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * SysKeyColumns implements a result set which retrieves the key and foreign
 * key information from the schema's tables.
 */
class SysKeyColumns extends SystemTable
{
	//
	//  CONSTRUCTORS AND INITIALIZATION
	//

	public SysKeyColumns() throws Exception
	{
		super("sys_keycolumns");
	}	
		
   /**
    * Defines the columns of the result set.
    * @throws Exception
    */
   @Override
   public void initialize() throws Exception
   {
      // These indexes match the positions getRows fills in each data vector, so reordering one
      // requires changing the other.
      columns = new ColumnMetadata[12];
      columns[0] = stringColumn(0, "CatalogName", 255);
      columns[1] = stringColumn(1, "SchemaName", 255);
      columns[2] = stringColumn(2, "TableName", 512);
      columns[3] = stringColumn(3, "ColumnName", 512);
      columns[4] = booleanColumn(4, "IsKey");
      columns[5] = booleanColumn(5, "IsForeignKey");
      columns[6] = stringColumn(6,"PrimaryKeyName", 255);
      columns[7] = stringColumn(7,"ForeignKeyName", 255);
      columns[8] = stringColumn(8,"ReferencedCatalogName", 512);
      columns[9] = stringColumn(9,"ReferencedSchemaName", 512);
      columns[10] = stringColumn(10,"ReferencedTableName", 512);
      columns[11] = stringColumn(11,"ReferencedColumnName", 512);
      super.initialize();
   }

	@Override
	public List<HttpClient2> getRows(ConnectionContext handler, SelectStatement request, Object[] parameters) throws Exception
	{
        SchemaMetadata dbmdm = handler.getConfig();
		String catalog = getParameter(request, "CatalogName", parameters);
        String schema = getParameter(request, "SchemaName", parameters);
        String table = getParameter(request, "TableName", parameters);
        List<HttpClient2> rows = new ArrayList<HttpClient2>();
        
        // Tables flagged by TableNames.isIgnored yield no rows, while a missing table name always
        // proceeds to the lookups.
        if (StringUtils.isNullOrEmpty(table) || !TableNames.isIgnored(table))
        {
            SystemTable.ColumnFilter columnFilter =
                getColumnFilter(request, "ColumnName", parameters);
            String strIsFKey = getParameter(request, "IsForeignKey", parameters);
            String strIsKey = getParameter(request, "IsKey", parameters);
            
            boolean isFKey;
            boolean isKey;
            // Only restrictions that are given narrow the result. With neither, both lookups run.
            // IsForeignKey alone turns off key rows, and IsKey alone turns off foreign-key rows.
            // An unparsable IsKey given alone counts as true, so IsKey=false alone yields no rows
            // at all.
            if (strIsFKey != null && strIsKey != null)
            {
                isFKey = StringUtils.toBoolean(strIsFKey, false);
                isKey = StringUtils.toBoolean(strIsKey, false);
            }
            else if (strIsFKey != null && strIsKey == null)
            {
                isFKey = StringUtils.toBoolean(strIsFKey, false);
                isKey = false;
            }
            else if (strIsFKey == null && strIsKey != null)
            {
                isFKey = false;
                isKey = StringUtils.toBoolean(strIsKey, true);
            }
            else
            {
                isFKey = true;
                isKey = true;
            }
    		SelectedColumn[] outputCols = getSelectedColumns(handler);
    		// The metadata and name index cover only the selected columns, which newRow then uses.
    		ColumnMetadata[] outputColsMeta = selectColumns(columns, outputCols);
    		HashMap colNameMap = buildColumnIndex(outputColsMeta);
            if (isKey)
            {
                // Requests only primary keys, uncached, with catalog, schema and table names
                // filled in.
                KeyOptions flags = new KeyOptions();
                flags.primaryOnly = true;
                flags.cached = false;
                flags.includeCatalog = true;
                flags.includeSchema = true;
                flags.includeTable = true;
                try
                {
                    PrimaryKeyInfo[] keyColumns = dbmdm.getPrimaryKeys
                        (catalog, schema, table, flags);
                    if (keyColumns != null)
                    {
                    	for (int c = 0; c < keyColumns.length; c++)
                    	{
                    		PrimaryKeyInfo key = keyColumns[c];
                            //Check if the column name matches.
    	                    if (!columnFilter.matches(key.getColumnName()))
    	                    	continue;
                    		// setSize fills the vector with nulls, so set can address every index
                    		// below the output column count instead of throwing.
                    		Vector<Object> data = new Vector<>(outputColsMeta.length);
                    		data.setSize(outputColsMeta.length);
                    		
				            data.set( 0, key.getCatalogName()); // catalog name
				            data.set( 1, key.getSchemaName()); // schema name
				            data.set( 2, key.getTableName()); // table name 
				            data.set( 3, key.getColumnName()); // column name 
				            // Boolean columns are filled with the strings true and false.
				            data.set( 4, "true");  // IsKey 
				            data.set( 5, "false"); // IsForeignKey 
				            data.set( 6, key.getKeyName()); // PrimaryKeyName
				            data.set( 7, null); // ForeignKeyName
				            data.set( 8, null); // ReferencedCatalogName
				            data.set( 9, null); // ReferencedSchemaName
				            data.set(10, null); // ReferencedTableName
				            data.set(11, null); // ReferencedColumnName
							applySelectedColumns(outputCols, data, key);
			    			rows.add(newRow(colNameMap, data));
    					}
                    }
                }
                catch (Exception ex)
                {
                    // The rethrow decision is made before the ignorable check. An ignorable error
                    // discards all rows, while any other error only ends this lookup.
                    if (shouldRethrow(handler, ex))
                    {
                        throw ex;
                    }
                    if (ErrorFactory.isIgnorable(ex))
                    {
                        return new ArrayList<HttpClient2>();
                    }
                }
            }
            if (isFKey)
            {
                try
                {
                    ForeignKeyInfo[] foreignKeys = dbmdm.getForeignKeys
	                	(catalog, schema, table,
	                		1, true);
    		        // A null result is tolerated because the loop condition tests it.
    		        for (int f = 0;
                		foreignKeys != null && f < foreignKeys.length; 
                		f++)
                    {
                        ForeignKeyInfo foreignKey = foreignKeys[f];
                        //Check if the column name matches.
                        if (!columnFilter.matches(foreignKey.getColumnName()))
                        	continue;
            		    Vector<Object> data = new Vector<>(outputColsMeta.length);
            		    data.setSize(outputColsMeta.length);

			            data.set( 0, foreignKey.getCatalogName()); // catalog name
			            data.set( 1, foreignKey.getSchemaName()); // schema name
			            data.set( 2, foreignKey.getTableName()); // table name
			            data.set( 3, foreignKey.getColumnName()); // column name
			            data.set( 4, "false"); // IsKey
			            data.set( 5, "true");  // IsForeignKey
			            data.set( 6, foreignKey.getPrimaryKeyName()); // Primary key name
			            data.set( 7, foreignKey.getForeignKeyName()); // Foreign key name
			            String strCatalog = foreignKey.getReferencedCatalogName();
			            // A missing referenced catalog or schema falls back to the connection's
			            // current one.
			            data.set( 8, strCatalog != null ? strCatalog : dbmdm.getCatalog());
			            String strSchema = foreignKey.getReferencedSchemaName();
			            data.set( 9, strSchema != null ? strSchema : dbmdm.getSchema());
			            data.set(10, foreignKey.getReferencedTableName()); // REF Table name
			            data.set(11, foreignKey.getReferencedColumnName()); // REF Column name
						applySelectedColumns(outputCols, data, foreignKey);
						rows.add(newRow(colNameMap, data));
                    }
                }
                catch (Exception ex)
                {
                    if (shouldRethrow(handler, ex))
                    {
                        throw ex;
                    }
                    if (ErrorFactory.isIgnorable(ex))
                    {
                        // The primary-key rows already gathered are dropped here too, because a
                        // fresh empty list is returned.
                        return new ArrayList<HttpClient2>();
                    }
                }
            }
        }
		// Lookups that were turned off or failed with a non-ignorable error contribute no rows.
		return rows;
	}
}
