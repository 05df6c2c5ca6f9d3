/*
 * Inserts rows from a cursor into a table, either through a bulk loader obtained from the
 * statement factory or through the inherited prepared-statement path. insert prepares the
 * statement and sets up the loader. It then runs insertRows under the factory lock inside a
 * transaction with before and after hooks. addRow and flush override the inherited row handling:
 * when a loader exists they buffer rows as a Vector of Vectors and upload them as one row source,
 * otherwise they defer to the superclass. The bulkLoader value set in insert therefore decides
 * which path every later row takes.
 */
package DradaTix;

import java.sql.PreparedStatement;
import java.util.Vector;

/**
 * 批量插入操作器。
 */
class BulkInsertStatement extends InsertStatement
{
  /**
   * 各行数据。
   */
  private Vector<Vector> rows;

  /**
   * 构造函数。
   * 
   * @param statementFactory 语句工厂。
   * @param logger 日志输出器。
   * @param cacheTimeout 缓存超时时限。
   */
  public BulkInsertStatement(StatementFactory statementFactory, SessionLogger logger, int cacheTimeout)
  {
    super(statementFactory, logger, cacheTimeout);
  }

  /**
   * 将游标中的数据插入表中。
   *
   * @param cursor 游标引用。
   * @param table 表的名字。
   * @param columns 所有列的元数据。
   * @param mappings 字段映射。源表达式下标 -》 目标字段下标。
   * @param options 执行开关。
   */
  @Override
  public UpdateResult insert(ResultSet2 cursor, InformationSchemaQueryBuilder table, ColumnMetadata[] columns, Integer[] mappings, Options options) throws Exception
  {
    // Both start as null so the finally block closes only a statement that was actually prepared,
    // and a result never produced becomes an empty UpdateResult at the end.
    PreparedStatement preparedStatement = null;
    UpdateResult result = null;

    try
    {
      // 同步访问。
      synchronized (factory.getLock())
      {
        // 创建预处理语句。
        preparedStatement = prepareInsert(table, columns, mappings, options);

        // 超时不能为负。
        Options stmtOptions = options.copy();
        // Only the copy handed to insertRows is clamped, so a timeout of -5 becomes 0 there, while
        // the loader setup and the factory hooks still receive the caller's original options.
        if (stmtOptions.timeoutMillis < 0)
        {
          stmtOptions.timeoutMillis = 0;
        }
        // 创建批量上传对象。
        bulkLoader = factory.createBulkLoader(options.windowSize, options.maxPayload);
        // A null loader leaves addRow and flush on the inherited path, so the insert still runs
        // when bulk loading is not available.
        if (bulkLoader != null)
        {
          // 初始化批量上传对象。
          bulkLoader.setTable(table);
          bulkLoader.setColumnMappings(InsertHelper.mapColumns(columns, mappings));
          if (logger != null)
          {
            logger.log(5, LogLevel.INSERT.forConnection(factory.getSessionId()) + "[Insert Mode]","Use the BulkCopy mode to insert data to table {0}", bulkLoader.getTableName());
          }
        }

        // Read before the transaction starts so the finally block can restore the isolation
        // setting whether the insert commits or fails.
        boolean isolationChanged = factory.isIsolationChanged();
        // 开始事务。
        try
        {
          InsertHelper.beginTransaction(factory, false, options.keepAlive, logger);
          // afterInsert sits in a finally so the factory's post-insert step runs even when
          // insertRows throws, and it runs before the rollback below.
          try
          {
            // 插入前的准备。
            factory.beforeInsert(table, options);
            // 完成数据插入操作。
            result = insertRows(preparedStatement, cursor, columns, mappings, stmtOptions);
          }
          finally
          {
            // 插入后的清理。
            factory.afterInsert(table, options);
          }
          // 提交事务。
          InsertHelper.commitTransaction(factory, false, options.keepAlive, logger);
        }
        catch (Exception error)
        {
          // 回滚事务。
          InsertHelper.rollbackTransaction(factory, true, options.keepAlive, logger, error);
          // The original exception is rethrown after the rollback, so callers see the insert
          // failure itself.
          throw error;
        }
        finally
        {
          // 恢复之前的设置。
          InsertHelper.restoreIsolation(factory, isolationChanged);
        }
      }
    }
    finally
    {
      // 关闭预处理语句。
      if (preparedStatement != null)
      {
        preparedStatement.close();
      }
    }
    // 返回结果。
    if (result == null)
    {
      return new UpdateResult();
    }
    return result;
  }

  /**
   * 构造数据插入语句。
   *
   * @param table 表的名字。
   * @param columns 所有列的元数据。
   * @param mappings 映射表达式到目标列下标，例如：mappings[3]=1表示第4个参数写入第2个目标列。
   * @param options 执行开关。
   */
  @Override
  protected String buildInsertSql(InformationSchemaQueryBuilder table, ColumnMetadata[] columns, Integer[] mappings, Options options) throws Exception
  {
    // 创建语法表达式集合。
    ExpressionList expressions = new ExpressionList<>();
    // Parameter names follow the source index, not the count of written columns: with mappings [2,
    // -1, 0] column 2 gets @p1, column 0 gets @p3, and @p2 is never used. Every entry other than
    // -1 must be a valid index into columns.
    for (int i = 0; i < mappings.length; i++)
    {
      // 判断列是否需要映射，只有需要写入的列才需要。
      if (mappings[i].intValue() == -1)
      {
        // 此列不需要映射。
        continue;
      }
      // 设置要写入的表达式。
      expressions.add(new ColumnAssignment(columns[mappings[i].intValue()].getName(), new ValueNode(ValueType.PARAMETER, "@p" + (i + 1))));
    }
    // 创建插入语句的上下文。
    StatementContext context = new StatementContext(null);
    // 设置表的名字
    context.setTable(table);
    // 设置值列表。
    context.setValues(expressions);
    // 生成语句。
    return factory.generateSql(context);
  }

  /**
   * 上传缓存的行并返回结果。
   *
   * @return 操作结果，包含影响行数。
   */
  @Override
  protected UpdateResult flush(PreparedStatement preparedStatement) throws Exception
  {
    // Without a loader the superclass flushes whatever it batched on the prepared statement.
    if (bulkLoader == null)
    {
      // 调用父类的功能。
      return super.flush(preparedStatement);
    }
    // 创建返回结果。
    UpdateResult result = new UpdateResult();
    // With no buffered rows nothing is uploaded and a fresh result is returned.
    if (rows == null || rows.size() <= 0)
    {
      return result;
    }
    // 创建数据源。
    ResultSet2 dataSet = (new RowSetBuilder((DataSession)factory.session, null)).setRows(bulkLoader.getColumns(), rows).build();
    // 将数据源对接上传对象。
    RowSource source = new RowSource(dataSet, factory.getSettings());
    // 上传到数据库。
    bulkLoader.load(source);
    // 设置影响行数。
    result.rowCount = rows.size();
    // 清除行缓存。
    rows.clear();
    // rowCount is taken before the buffer is cleared, so a flush of 3 buffered rows reports 3 and
    // the next flush starts empty.
    return result;
  }

  /**
   * 添加一行数据。
   *
   * @param preparedStatement 预处理语句。
   * @param data 需要插入的行。
   * @param paramTypes 所有参数的数据类型。
   */
  @Override
  protected void addRow(PreparedStatement preparedStatement, Object[] data, int[] paramTypes) throws Exception
  {
    if (bulkLoader == null)
    {
      // 调用父类的功能。
      super.addRow(preparedStatement, data, paramTypes);
    }
    else
    {
      // 收集各行数据。
      if (rows == null)
      {
        // The buffer is created on the first row in bulk mode and reused afterwards, because flush
        // clears it rather than replacing it.
        rows = new Vector<Vector>();
      }
      // 创建一个新行。
      Vector newRow = new Vector();
      // Values are copied one by one into a new Vector, so each buffered row does not share the
      // caller's array.
      for (int i = 0; i < data.length; i++)
      {
        newRow.add(data[i]);
      }
      // 添加到行缓存。
      rows.add(newRow);
    }
  }
}
