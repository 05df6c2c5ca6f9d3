/*
 * Clears metadata cache tables on the connection passed in the context under "connection".
 * CacheType picks the scope: ALL or empty drops all four cache tables, and TABLES and PROCEDURES
 * drop one each. TABLECOLUMNS and PROCEDUREPARAMETERS drop their table, or delete only the
 * matching rows when a Name is given. Both helpers first check that the table exists through its
 * column metadata and skip it otherwise. A failed drop or delete is logged and not rethrown, while
 * failing to obtain the connection is turned into a FunctionException.
 */
package DradaTix;

import java.sql.Types;

/**
 * 缓存清理器。
 */
final class CacheCleaner implements Plugin
{
  /**
   * 数据库连接对象。
   */
  private RequestConfig connection;
  /**
   * 日志工具对象。
   */
  private SessionLogger logger;
  
  /**
   * 返回插件的名字。
   */
  @Override
  public String getName()
  {
    return null;
  }
  
  /**
   * 执行插件功能。
   * 
   * @param context 运行上下文。
   */
  @Override
  public void execute(PluginContext context) throws FunctionException
  {
    // 获取缓存类型。
    String cacheType = context.getString("CacheType");
    // 获取数据库连接。
    connection = (RequestConfig)context.getObject("connection");
    // The fields are stored so the private helpers can log with this context's logger and
    // connection id.
    logger = connection.getLogger();
    // 获取数据库连接。
    DatabaseConnection connection;
    // The local connection shadows the RequestConfig field; from here on this.connection means the
    // request config used for connection ids in the logs.
    try
    {
      connection = this.connection.getConnection(false);
    }
    catch (Exception error)
    {
      throw ExceptionFactory.create(error, SqlState.METADATA);
    }
    // 清除所有表的缓存结构。
    if (StringUtils.equalsIgnoreCase("ALL", cacheType) || StringUtils.isNullOrEmpty(cacheType))
    {
      // Matching is case-insensitive, and a CacheType that fits none of the branches leaves every
      // cache table untouched. Each drop checks existence on its own, so a missing table is
      // skipped and the rest are still processed.
      dropTable(connection, "sys_tables");
      dropTable(connection, "sys_sps");
      dropTable(connection, "sys_tablecolumns");
      dropTable(connection, "sys_spparams");
    }
    // 删除表缓存的结构。
    else if (StringUtils.equalsIgnoreCase("TABLES", cacheType))
    {
      dropTable(connection, "sys_tables");
    }
    // 删除过程缓存结构。
    else if (StringUtils.equalsIgnoreCase("PROCEDURES", cacheType))
    {
      dropTable(connection, "sys_sps");
    }
    // 清除表的列缓存结构。
    else if (StringUtils.equalsIgnoreCase("TABLECOLUMNS", cacheType))
    {
      // Name narrows the clear: with Name "Orders" only rows whose TableName is Orders are deleted
      // and the table stays, while an empty or missing Name drops the whole table.
      String tableName = context.getString("Name");
      if (StringUtils.isNullOrEmpty(tableName))
      {
        dropTable(connection, "sys_tablecolumns");
      }
      else
      {
        deleteRows(connection, "sys_tablecolumns", "TableName", tableName);
      }
    }
    // 清除过程参数缓存结构。
    else if (StringUtils.equalsIgnoreCase("PROCEDUREPARAMETERS", cacheType))
    {
      // Same rule as for table columns, keyed on the ProcedureName column.
      String procedureName = context.getString("Name");
      if (StringUtils.isNullOrEmpty(procedureName))
      {
        dropTable(connection, "sys_spparams");
      }
      else
      {
        deleteRows(connection, "sys_spparams", "ProcedureName", procedureName);
      }
    }
  }
  
  /**
   * 判断表是否存在。
   * 
   * @param connection 数据库连接。
   * @param tableName 表的名字。
   */
  private boolean tableExists(DatabaseConnection connection, String tableName)
  {
    // Existence is inferred from column metadata: a null array, no columns or any exception all
    // count as absent, so callers quietly skip the table.
    try
    {
      // 获取表的元数据。
      ColumnMetadata[] columns = connection.getColumns(null, null, tableName, null);
      if (columns == null || columns.length <= 0)
      {
        return false;
      }
    }
    catch (Exception error)
    {
      return false;
    }
    return true;
  }
  
  /**
   * 删除表中的行，给定列和值时只删除匹配的行。
   * 
   * @param connection 数据库连接。
   * @param tableName 表的名字。
   * @param columnName 列的名字。
   * @param value 值。
   */
  private void deleteRows(DatabaseConnection connection, String tableName, String columnName, String value)
  {
    // 待执行的查询语句。
    StringBuilder queryText; 
    // 测试表是否存在。
    if (!tableExists(connection, tableName))
    {
      return;
    }
    // 删除行。
    ResultSet2 resultSet = null;
    PreparedQuery statement = null;
    // Built before the try so the catch can log the query text as far as it got.
    queryText = new StringBuilder();
    try
    {
      // 参数列表。
      BindList parameters = new BindList();
      // 创建删除语句。
      queryText.append("DELETE FROM [").append(tableName).append("]");
      // 创建where语句。
      if (!StringUtils.isNullOrEmpty(columnName) && !StringUtils.isNullOrEmpty(value))
      {
        // The filter is added only when both column and value are non-empty, otherwise every row
        // is deleted. The value is bound as parameter p1 rather than placed in the text.
        queryText.append(" WHERE ").append("[").append(columnName).append("] = @p1");
        parameters.add(new BindValue("p1", Types.VARCHAR, value));
      }
      // 执行查询语句。
      statement = connection.prepareStatement(new QueryRequest(SessionContext.parse(queryText.toString()), 1));
      // The result set is kept only so the finally block can close it.
      resultSet = connection.execute(statement, parameters, 0);
      // 写入日志。
      if (logger != null)
      {
        logger.log(3, LogLevel.CACHE.forConnection(this.connection.getConnectionId()), "Cleared the cache table '{0}'.", tableName);
      }
    }
    catch (Exception error)
    {
      if (logger != null)
      {
        // The error is logged at level 1 and swallowed, so the plugin goes on with the next table.
        logger.log(1, LogLevel.CACHE.forConnection(this.connection.getConnectionId()), "Unable to delete rows from the cache table '{0}'. Query:'{1}', Error: '{2}'", tableName, queryText.toString(), StringUtils.getErrorMessage(error));
      }
    }
    finally
    {
      // 释放资源。
      if (resultSet != null)
      {
        // Close failures are ignored so a failing result set close cannot stop the statement from
        // being closed.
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
  
  /**
   * 删除表。
   * 
   * @param connection 数据库连接。
   * @param tableName 表的名字。
   */
  private void dropTable(DatabaseConnection connection, String tableName)
  {
    // 待执行的查询语句。
    StringBuilder queryText; 
    // 测试表是否存在。
    if (!tableExists(connection, tableName))
    {
      return;
    }
    // 删除表。
    ResultSet2 resultSet = null;
    PreparedQuery statement = null;
    queryText = new StringBuilder();
    try
    {
      // 参数列表。
      BindList parameters = new BindList();
      // 创建查询语句。
      queryText.append("DROP TABLE IF EXISTS [").append(tableName).append("]");
      // 执行查询语句。
      statement = connection.prepareStatement(new QueryRequest(SessionContext.parse(queryText.toString()), 1));
      // The parameter list stays empty because the drop statement has no placeholders.
      resultSet = connection.execute(statement, parameters, 0);
      // 写入日志。
      if (logger != null)
      {
        logger.log(3, LogLevel.CACHE.forConnection(this.connection.getConnectionId()), "Dropped the cache table '{0}'.", tableName);
      }
    }
    catch (Exception error)
    {
      if (logger != null)
      {
        // As in deleteRows, a failed drop is only logged.
        logger.log(1, LogLevel.CACHE.forConnection(this.connection.getConnectionId()), "Unable to drop the cache table '{0}'. Query:'{1}', Error: '{2}'", tableName, queryText.toString(), StringUtils.getErrorMessage(error));
      }
    }
    finally
    {
      // 释放资源。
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
}
