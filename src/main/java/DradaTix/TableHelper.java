/*
 * Static helpers for table DDL over a connection. tableExists counts a table as present when its
 * column lookup succeeds with at least one column. dropTable and createTableAs generate SQL,
 * prepare and execute it, then close the result set and statement, discarding errors from closing.
 * toColumnInfo maps column metadata to a column definition. Dropping uses a shared generator
 * created on first use, while creating a table fetches a generator on each call.
 */
package DradaTix;

public class TableHelper
{
    /**
     * Public, so it can be set beforehand; otherwise getSqlGenerator fills it on first use.
     */
    public static SqlGenerator sqlGenerator = null;
    
    public static boolean tableExists(DatabaseConnection connection, InformationSchemaQueryBuilder table)
    {
        ColumnMetadata[] metaData;
        try
        {
            metaData = connection.getColumns(table.getCatalog(), table.getSchema(), table.getName(), null);
        }
        catch (Exception e)
        {
            // Any failure of the lookup is treated as the table being absent.
            return false;
        }
        return metaData != null && metaData.length > 0;
    }

    public static void dropTable(DatabaseConnection connection, InformationSchemaQueryBuilder table, boolean onlyIfExists) throws Exception
    {
        // With onlyIfExists false, the drop always runs and its errors propagate.
        if (onlyIfExists && !tableExists(connection, table))
        {
            return;
        }
        
        PreparedQuery statement = null;
        ResultSet2 resultSet = null;
        try
        {
            String drop = "DROP TABLE " + getSqlGenerator().generate(table);
            SessionContext ctx = SessionContext.parse(drop);
            QueryRequest request = new QueryRequest(ctx, 1);
            statement = connection.prepareStatement(request);
            resultSet = connection.execute(statement, null, 2);
        }
        finally
        {
            // The result set is closed before the statement; errors from closing are swallowed so
            // they cannot replace an exception from execution.
            if (resultSet != null)
            {
                try
                {
                    resultSet.close();
                }
                catch (Exception e)
                {
                }
            }
            if (statement != null)
            {
                try
                {
                    statement.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    public static void createTableAs(DatabaseConnection connection, InformationSchemaQueryBuilder table, InformationSchemaQueryBuilder fromTable) throws Exception
    {
        SqlGenerator sqlGen = SqlGenerator.getInstance();
        CreateTableStatement createTable =
                new CreateTableStatement(null);
        createTable.setTable(table);
        createTable.setSource(fromTable);
        PreparedQuery statement = null;
        ResultSet2 resultSet = null;
        try
        {
            String create = sqlGen.generate(createTable);
            SessionContext ctx = SessionContext.parse(create);
            QueryRequest request = new QueryRequest(ctx, 1);
            statement = connection.prepareStatement(request);
            resultSet = connection.execute(statement, null, 0);
        }
        finally
        {
            if (resultSet != null)
            {
                try
                {
                    resultSet.close();
                }
                catch (Exception e)
                {
                }
            }
            if (statement != null)
            {
                try
                {
                    statement.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    
    public static ColumnDefinition toColumnInfo(ColumnMetadata cmd)
            throws FunctionException
    {
        ColumnDefinition ci = new ColumnDefinition();
        boolean isUnSigned = StringUtils.toBoolean(cmd.getProperty("IsUnsigned"), false);
        int sqlType = SqlTypeMapper.toSqlType(cmd.getDataTypeName(), isUnSigned);
        
        // The label is preferred, and the name is used when there is no label.
        ci.name = cmd.getLabel() == null ? cmd.getName() : cmd.getLabel();
        ci.type = SqlTypes.nameOf(sqlType);
        ci.nullable = cmd.isNullable();
        ci.defaultValue = cmd.getDefaultValue();
        // Never marked as primary key.
        ci.primaryKey = false;
        // Numeric types take precision, date and time types take scale, and all others take
        // length, e.g. VARCHAR length 50 gives "50".
        switch (sqlType) {
        case java.sql.Types.TINYINT: 
        case java.sql.Types.BIGINT: 
        case java.sql.Types.DECIMAL: 
        case java.sql.Types.INTEGER: 
        case java.sql.Types.SMALLINT: 
        case java.sql.Types.FLOAT: 
        case java.sql.Types.DOUBLE: 
            ci.size = "" + cmd.getPrecision();
            break;
        case java.sql.Types.DATE: 
        case java.sql.Types.TIME: 
        case java.sql.Types.TIMESTAMP: 
        case 132183: 
            ci.size = "" + cmd.getScale();
            break;
        case java.sql.Types.VARCHAR: 
        default: 
            ci.size = "" + cmd.getLength();
        }        
        
        // Scale is recorded for every type, whichever value went into size.
        int scale = cmd.getScale();
        ci.scale = "" + scale;
        return ci;
    }
    
    private static SqlGenerator getSqlGenerator() throws Exception
    {
        if (sqlGenerator == null)
        {
            sqlGenerator = SqlGenerator.getInstance();
        }
        return sqlGenerator;
    }
}
