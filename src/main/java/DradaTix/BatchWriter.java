/*
 * Collects the bound rows of one parsed DML statement and then runs them against the warehouse in
 * one of three ways: one query that binds every column as a JSON array of all row values, one
 * query per row, or a delimited text stream pushed through an UploadWriter to a stage and loaded
 * from there. In merge mode the rows first go into a freshly named local temporary table, and a
 * MERGE built from the original UPDATE, DELETE or INSERT applies them to the target; the temporary
 * table is dropped afterwards. The caller constructs the object, calls addRow for each row, then
 * calls execute once and reads getLastException. The per-column arrays are filled lazily by the
 * first collected row and shared by both the binding and the upload paths.
 */
package DradaTix;

import java.io.FileOutputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

class BatchWriter
{
  private SessionContext request;
  /**
   * Running total of bind values buffered so far; addRow compares it with maxBindCount before
   * buffering, so the total can pass the limit by one row's worth.
   */
  private int bindCount;
  /**
   * Number of rows buffered in columnValues that have not yet been written to the uploader;
   * uploadPendingRows resets it to zero.
   */
  private int pendingRows;
  private int maxBindCount;
  private String batchMode;
  private SqlDialect context;
  private StageInfo tableInfo;
  private String sql;
  private SqlStatement targetTable;
  private RequestConfig properties;
  private JobContext session;
  /**
   * Two slots: slot 0 holds the count passed to the constructor and slot 1 is set only through
   * setUpdateCount.
   */
  private int[] updateCounts;
  private Exception lastException;
  private String[] columnNames;
  /**
   * Maps each column name to its position in a row's bind list; built from the first row and
   * reused for all later rows, and left null when that row's size differs from the column count.
   */
  private Hashtable<String, Integer> columnIndexes;
  private UploadWriter uploader;
  private byte[] columnSeparator;
  private byte[] rowTerminator;
  private int[] columnTypes;
  private String[] typeNames;
  private String[] columnFormats;
  /**
   * One list per column, with one entry per collected row: a clone of the bind value, or null when
   * the row had no bind for that column.
   */
  private ArrayList[] columnValues;
  private boolean mergeMode;
  private MergeBuilder merger;
  private ColumnTracker mergeSource;
  private CriteriaColumnCollector updateSource;
  /**
   * Filled only for UPDATE merges; maps each SET column to the name it carries in the temporary
   * table, which is itself unless it clashed with a criteria column.
   */
  private Hashtable<String, String> newColumnNames = new Hashtable<String, String>();
  private boolean useUniqueSuffixes = true;
  private Object lock = new Object();
  
  public BatchWriter(int paramInt, SessionContext paramSessionContext, JobContext paramJobContext, RequestConfig paramConnectionProperties)
    throws Exception
  {
    this.request = paramSessionContext;
    this.session = paramJobContext;
    // Stage details are resolved once and cached on the job context, so later writers for the same
    // job reuse them.
    this.tableInfo = paramJobContext.getStageInfo();
    if (this.tableInfo == null)
    {
      this.tableInfo = StageHandler.resolveStageInfo(paramConnectionProperties, this.session.getState(), paramSessionContext);
      this.session.setStageInfo(this.tableInfo);
    }
    this.properties = paramConnectionProperties;
    this.targetTable = paramSessionContext.getParseTree();
    // Upper limit on buffered bind values before Auto mode switches to uploading, and before
    // Binding mode rejects rows.
    this.maxBindCount = this.session.getState().getMaxBindCount();
    this.batchMode = StringUtils.defaultIfEmpty(paramConnectionProperties.getProperty("BatchMode"), "Auto");
    // Random suffixes are disabled while recording or replaying HTTP test files
    this.useUniqueSuffixes = ((StringUtils.isNullOrEmpty(paramConnectionProperties.getProperty("HTTPTestFile"))) && (StringUtils.isNullOrEmpty(paramConnectionProperties.getProperty("GenerateHTTPTestFile"))));
    
    this.context = new SnowflakeSqlDialect();
    SqlGenerator localSqlGenerator = SqlGenerator.create(this.context);
    localSqlGenerator.setOption(SqlOptions.DEFAULT);
    // Regenerates the statement text and, as a side effect, the ordered column names that fix the
    // width of every per-column array below.
    this.sql = localSqlGenerator.generate(this.targetTable);
    this.columnNames = localSqlGenerator.getColumnNames();
    this.columnTypes = new int[this.columnNames.length];
    this.typeNames = new String[this.columnNames.length];
    this.columnValues = new ArrayList[this.columnNames.length];
    this.columnFormats = new String[this.columnNames.length];
    
    // Merge mode is chosen per statement kind: UPDATE needs mergeupdate, DELETE needs mergedelete,
    // and INSERT needs mergeinsert; each defaults to false.
    StatementType localStatementType = paramSessionContext.getStatementType();
    if (localStatementType == StatementType.UPDATE)
    {
      if (paramConnectionProperties.getBoolean("mergeupdate", false)) {
        this.mergeMode = true;
      }
    }
    else if (localStatementType == StatementType.DELETE)
    {
      if (paramConnectionProperties.getBoolean("mergedelete", false)) {
        this.mergeMode = true;
      }
    }
    else if ((paramConnectionProperties.getBoolean("mergeinsert", false)) && (localStatementType == StatementType.INSERT)) {
      this.mergeMode = true;
    }
    this.updateCounts = new int[2];
    this.updateCounts[0] = paramInt;
    if (this.mergeMode)
    {
      // With QueryPassthrough set to true the target table check is skipped; otherwise a missing
      // table makes the constructor throw.
      if (!StringUtils.toBoolean(this.properties.getProperty("QueryPassthrough"), false)) {
        checkTableExists(this.targetTable);
      }
      this.merger = new MergeBuilder(paramConnectionProperties, this.targetTable);
      this.merger.addVisitor(new MergeRule(paramConnectionProperties));
      this.updateSource = new CriteriaColumnCollector(this.context);
      this.mergeSource = new ColumnTracker(this.context);
      this.merger.addVisitor(this.updateSource);
      this.merger.addVisitor(this.mergeSource);
      // The visitors are registered before process() so that process() fills the update and merge
      // column collectors that createTempTable, buildTableRef and the merge builders read later.
      this.merger.process();
      if (localStatementType == StatementType.UPDATE) {
        // Only UPDATE can have a SET column that is also in the criteria, so only that statement
        // kind needs the renaming.
        renameConflictingColumns(this.mergeSource, this.updateSource, this.newColumnNames);
      }
    }
  }
  
  /**
   * Releases the upload writer when execute did not reach its own close, for example because the
   * load threw.
   */
  public void closeUploader()
  {
    if (this.uploader != null) {
      this.uploader.close();
    }
  }
  
  public void setUpdateCount(int paramInt)
  {
    this.updateCounts[1] = paramInt;
  }
  
  public int[] getUpdateCounts()
  {
    return this.updateCounts;
  }
  
  public SessionContext getRequest()
  {
    return this.request;
  }
  
  /**
   * Buffers or streams one row according to BatchMode. For example, with maxBindCount 10 and four
   * binds per row in Auto mode, rows 1 to 3 are buffered (bindCount 4, 8, 12); row 4 sees 12 ≥ 10,
   * is buffered as the fourth pending row, and all four are flushed to the uploader; row 5 then
   * finds no pending rows and is uploaded directly.
   */
  public void addRow(BindValueList paramBindValueList)
    throws Exception
  {
    if (StringUtils.equalsIgnoreCase(this.batchMode, "Auto"))
    {
      if (this.bindCount < this.maxBindCount)
      {
        this.pendingRows += 1;
        collectRow(paramBindValueList);
        this.bindCount += paramBindValueList.size();
      }
      else if ((this.request.getStatementType() == StatementType.INSERT) || (this.mergeMode))
      {
        // Rows still in the buffer must reach the uploader before this one, so that the stream
        // keeps row order; after the flush pendingRows is zero and every later row takes the
        // direct branch.
        if (this.pendingRows > 0)
        {
          this.pendingRows += 1;
          collectRow(paramBindValueList);
          uploadPendingRows();
        }
        else
        {
          // collectRow runs first even here, because it fixes the column types, type names and
          // formats that uploadRow converts with.
          collectRow(paramBindValueList);
          uploadRow(paramBindValueList);
        }
      }
      else
      {
        throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder().category(SqlState.STMT).code(0).message("The Upload API does not support the Update or Delete statement '{0}'. Please set the connection property \"MergeUpdate\" or \"MergeDelete\" to 'true', or set the connection property \"BatchMode\" to 'Binding'.", new Object[] { this.sql }).build());
      }
    }
    else if (StringUtils.equalsIgnoreCase(this.batchMode, "Binding"))
    {
      // Binding mode never uploads, so once the bind limit is reached every further row is
      // rejected.
      if (this.bindCount < this.maxBindCount)
      {
        this.pendingRows += 1;
        collectRow(paramBindValueList);
        this.bindCount += paramBindValueList.size();
      }
      else
      {
        throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder().category(SqlState.STMT).code(0).message("The count of bind values exceeds the maximum count '{0}'. You can set the batchMode to 'Auto' or 'Upload'.", Integer.valueOf(this.maxBindCount)).build());
      }
    }
    else if (StringUtils.equalsIgnoreCase(this.batchMode, "Upload"))
    {
      // Upload mode streams every row at once, with no buffering; plain UPDATE and DELETE are
      // refused because the loaded data can only be applied by an insert or a merge.
      if ((this.request.getStatementType() == StatementType.INSERT) || (this.mergeMode))
      {
        collectRow(paramBindValueList);
        uploadRow(paramBindValueList);
      }
      else
      {
        throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder().category(SqlState.STMT).code(0).message("The Upload API does not support the Update or Delete statement '{0}'. Please set the connection property \"MergeUpdate\" or \"MergeDelete\" to 'true', or set the connection property \"BatchMode\" to 'Binding'.", new Object[] { this.sql }).build());
      }
    }
  }
  
  /**
   * The presence of an uploader decides the path, since one exists only after some row was
   * streamed; it returns the affected-row count, or 0 or -1 when nothing was assigned.
   */
  public int execute()
    throws Exception
  {
    int i;
    if (this.uploader == null)
    {
      i = 0;
      try
      {
        // Bound path: merge first, then INSERT as a single array-bound query; any other statement
        // kind runs once per buffered row.
        if (this.mergeMode) {
          i = mergeWithTempTable();
        } else if (getRequest().getStatementType() == StatementType.INSERT) {
          i = insertBound();
        } else {
          i = insertInBatches();
        }
      }
      catch (Exception localException)
      {
        // Bound-path failures are not rethrown; the count stays 0 and the caller has to check
        // getLastException.
        this.lastException = localException;
      }
    }
    else
    {
      // On the upload path exceptions propagate, and -1 stays the result only if the load returns
      // without a count.
      i = -1;
      if (this.mergeMode) {
        i = mergeWithUploadedTempTable();
      } else {
        i = uploadAndLoad(this.sql);
      }
      // Reached only when the load returns normally; closeUploader can release the writer
      // otherwise.
      this.uploader.close();
    }
    return i;
  }
  
  public Exception getLastException()
  {
    return this.lastException;
  }
  
  /**
   * Returns null when the row's size differs from the column count, which makes every caller fall
   * back to a lookup by name for each value.
   */
  private Hashtable<String, Integer> buildColumnIndexes(BindValueList paramBindValueList)
  {
    if ((this.columnNames == null) || (this.columnNames.length != paramBindValueList.size())) {
      return null;
    }
    Hashtable localHashtable = new Hashtable();
    for (int i = 0; i < this.columnNames.length; i++)
    {
      // Finds the bind value by column name, then stores its position so later rows can be read by
      // index.
      int j = paramBindValueList.indexOf(ConfigReader.findBindValue(paramBindValueList, this.columnNames[i]));
      localHashtable.put(this.columnNames[i], j);
    }
    return localHashtable;
  }
  
  /**
   * Appends one row to the upload stream: each column becomes quoted text, the stage's nullIf
   * marker or an empty field, with the stage's field delimiter between columns and its record
   * delimiter at the end.
   */
  private void uploadRow(BindValueList paramBindValueList)
    throws Exception
  {
    if (this.uploader == null) {
      this.uploader = new UploadWriter(getPartLimit(this.tableInfo.storageType), this.properties);
    }
    // Delimiters come from the stage metadata and are converted to bytes once, then reused for
    // every row.
    if ((this.columnSeparator == null) || (this.rowTerminator == null))
    {
      this.columnSeparator = toBytes(this.tableInfo.metadata.fieldDelimiter);
      this.rowTerminator = toBytes(this.tableInfo.metadata.recordDelimiter);
    }
    if (this.columnIndexes == null) {
      this.columnIndexes = buildColumnIndexes(paramBindValueList);
    }
    for (int i = 0; i < this.columnNames.length; i++)
    {
      String str = null;
      BindValue localBindValue;
      // Cached positions assume every row lists its binds in the same order as the first one.
      if (this.columnIndexes != null) {
        localBindValue = paramBindValueList.get(this.columnIndexes.get(this.columnNames[i]).intValue());
      } else {
        localBindValue = ConfigReader.findBindValue(paramBindValueList, this.columnNames[i]);
      }
      if (localBindValue != null)
      {
        if (localBindValue.getValue() != null)
        {
          str = QueryExecutor.convertBindValue(this.typeNames[i], this.columnTypes[i], this.columnFormats[i], localBindValue, this.tableInfo.metadata, this.properties.getBindFormatter());
          this.uploader.write(StringUtils.toBytes(quoteValue(str)), false);
        }
        else
        {
          // A bind that is present but holds a SQL NULL is written as the stage's nullIf text
          // without quoting, unlike a missing bind, which becomes an empty field.
          str = this.tableInfo.metadata.nullIf;
          this.uploader.write(StringUtils.toBytes(str), false);
        }
      }
      else
      {
        this.uploader.write(StringUtils.toBytes(quoteValue(null)), false);
      }
      if (i + 1 < this.columnNames.length) {
        this.uploader.write(this.columnSeparator, false);
      }
    }
    // The true flag is passed only with the row terminator, so the writer is told where each
    // complete row ends.
    this.uploader.write(this.rowTerminator, true);
  }
  
  /**
   * Writes all buffered rows to the uploader in the same format as uploadRow, reading row i from
   * each column's list; this relies on collectRow adding exactly one entry per column per row.
   */
  private void uploadPendingRows()
    throws Exception
  {
    if (this.uploader == null) {
      this.uploader = new UploadWriter(getPartLimit(this.tableInfo.storageType), this.properties);
    }
    if ((this.columnSeparator == null) || (this.rowTerminator == null))
    {
      this.columnSeparator = toBytes(this.tableInfo.metadata.fieldDelimiter);
      this.rowTerminator = toBytes(this.tableInfo.metadata.recordDelimiter);
    }
    // Rows are written from the start of each column list up to pendingRows, so the lists must
    // hold at least that many entries.
    for (int i = 0; i < this.pendingRows; i++)
    {
      for (int j = 0; j < this.columnNames.length; j++)
      {
        ArrayList localArrayList = this.columnValues[j];
        if (localArrayList.get(i) == null)
        {
          this.uploader.write(StringUtils.toBytes(quoteValue(null)), false);
        }
        else if (((BindValue)localArrayList.get(i)).getValue() != null)
        {
          String str1 = QueryExecutor.convertBindValue(this.typeNames[j], this.columnTypes[j], this.columnFormats[j], (BindValue)localArrayList.get(i), this.tableInfo.metadata, this.properties.getBindFormatter());
          this.uploader.write(StringUtils.toBytes(quoteValue(str1)), false);
        }
        else
        {
          String str2 = this.tableInfo.metadata.nullIf;
          this.uploader.write(StringUtils.toBytes(str2), false);
        }
        if (j + 1 < this.columnNames.length) {
          this.uploader.write(this.columnSeparator, false);
        }
      }
      this.uploader.write(this.rowTerminator, true);
    }
    // Resetting the counter makes later rows in Auto mode take the direct upload branch.
    this.pendingRows = 0;
  }
  
  /**
   * Sends every buffered row in one execution: buildBindValues turns each column into a JSON array
   * with one element per row.
   */
  private int insertBound()
    throws Exception
  {
    return QueryExecutor.executeQuery(this.sql, this.properties, this.session.getState(), buildBindValues(), null, null).getUpdateCount();
  }
  
  /**
   * Runs the statement once per buffered row and adds up the update counts; the bind list is
   * reused and cleared after each execution.
   */
  private int insertInBatches()
    throws Exception
  {
    int i = 0;
    ArrayList localArrayList = new ArrayList();
    for (int j = 0; j < this.pendingRows; j++)
    {
      fillBindValues(localArrayList, j);
      i += QueryExecutor.executeQuery(this.sql, this.properties, this.session.getState(), localArrayList, null, null).getUpdateCount();
      localArrayList.clear();
    }
    return i;
  }
  
  /**
   * Bound-path merge: creates a temporary table, inserts all buffered rows into it with array
   * binds, runs a MERGE from it into the target, and always drops it afterwards.
   */
  private int mergeWithTempTable()
    throws Exception
  {
    InformationSchemaQueryBuilder localObjectName = null;
    try
    {
      // A null name means all three tries in findFreeTempTable found the name taken or failed.
      localObjectName = findFreeTempTable(this.targetTable.getObjectName());
      if (localObjectName == null) {
        throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder().category(SqlState.STMT).code(0).message("The temporary table '{0}' already exists.", new Object[] { this.targetTable.getName() }).build());
      }
      SqlGenerator localSqlGenerator = new SqlFormatter();
      String str1 = localSqlGenerator.generate(createTempTable(localObjectName));
      QueryExecutor.executeSimpleQuery(str1, this.properties, this.session.getState());
      String str2 = localSqlGenerator.generate(buildTableRef(localObjectName));
      // The generated insert uses the same positional array binds as insertBound, so all buffered
      // rows land in the temporary table in one call.
      QueryExecutor.executeWithParams(str2, this.properties, this.session.getState(), buildBindValues(), null, null);
      MergeStatement localMergeStatement = null;
      // The target statement's class picks the merge shape: UPDATE sets columns, DELETE deletes
      // matches, and the StatementContext case upserts.
      if ((this.targetTable instanceof UpdateStatement)) {
        localMergeStatement = buildUpdateMerge(localObjectName, (UpdateStatement)this.targetTable);
      } else if ((this.targetTable instanceof DeleteStatement)) {
        localMergeStatement = buildDeleteMerge(localObjectName, (DeleteStatement)this.targetTable);
      } else if ((this.targetTable instanceof StatementContext)) {
        localMergeStatement = buildUpsertMerge(localObjectName, (StatementContext)this.targetTable);
      }
      String str3 = localSqlGenerator.generate(localMergeStatement);
      return QueryExecutor.executeQuery(str3, this.properties, this.session.getState(), null, null, null).getUpdateCount();
    }
    finally
    {
      // The drop runs on success and on failure alike, but only when a temporary name was obtained
      // and so the create may have happened.
      if (localObjectName != null)
      {
        SnowflakeSqlDialect localSnowflakeSqlDialect = new SnowflakeSqlDialect();
        DropStatement localDropStatement = new DropStatement(localSnowflakeSqlDialect);
        localDropStatement.setTarget(localObjectName);
        String str4 = SqlGenerator.create(localSnowflakeSqlDialect).generate(localDropStatement);
        QueryExecutor.executeSimpleQuery(str4, this.properties, this.session.getState());
      }
    }
  }
  
  /**
   * Same flow as mergeWithTempTable, except that the temporary table is filled by loading the
   * uploaded chunks with the generated insert text rather than by array binds.
   */
  private int mergeWithUploadedTempTable()
    throws Exception
  {
    InformationSchemaQueryBuilder localObjectName = null;
    try
    {
      localObjectName = findFreeTempTable(this.targetTable.getObjectName());
      if (localObjectName == null) {
        throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder().category(SqlState.STMT).code(0).message("The temporary table '{0}' already exists.", new Object[] { this.targetTable.getName() }).build());
      }
      SqlGenerator localSqlGenerator = new SqlFormatter();
      String str1 = localSqlGenerator.generate(createTempTable(localObjectName));
      QueryExecutor.executeSimpleQuery(str1, this.properties, this.session.getState());
      String str2 = localSqlGenerator.generate(buildTableRef(localObjectName));
      // The load's count is ignored; the result is the MERGE's update count.
      uploadAndLoad(str2);
      MergeStatement localMergeStatement = null;
      if ((this.targetTable instanceof UpdateStatement)) {
        localMergeStatement = buildUpdateMerge(localObjectName, (UpdateStatement)this.targetTable);
      } else if ((this.targetTable instanceof DeleteStatement)) {
        localMergeStatement = buildDeleteMerge(localObjectName, (DeleteStatement)this.targetTable);
      } else if ((this.targetTable instanceof StatementContext)) {
        localMergeStatement = buildUpsertMerge(localObjectName, (StatementContext)this.targetTable);
      }
      String str3 = localSqlGenerator.generate(localMergeStatement);
      return QueryExecutor.executeQuery(str3, this.properties, this.session.getState(), null, null, null).getUpdateCount();
    }
    finally
    {
      if (localObjectName != null)
      {
        SnowflakeSqlDialect localSnowflakeSqlDialect = new SnowflakeSqlDialect();
        DropStatement localDropStatement = new DropStatement(localSnowflakeSqlDialect);
        localDropStatement.setTarget(localObjectName);
        String str4 = SqlGenerator.create(localSnowflakeSqlDialect).generate(localDropStatement);
        QueryExecutor.executeSimpleQuery(str4, this.properties, this.session.getState());
      }
    }
  }
  
  /**
   * Finalises the upload stream, registers each chunk with a stage handler, and runs the stage
   * load for the given statement text, returning its count.
   */
  private int uploadAndLoad(String paramString)
    throws Exception
  {
    this.uploader.prepare();
    // MaxThreads sets the stage handler's worker count and defaults to 5.
    int i = this.properties.getInt("MaxThreads", 5);
    StageHandler localStageHandler = new StageHandlerImpl(i, this.tableInfo, this.properties, this.session.getState());
    // One timestamp per call keeps the optional dump files of a single load together, and the
    // chunk index separates them.
    String str1 = StringUtils.toTimestampString(System.currentTimeMillis());
    int j = 0;
    String str2 = this.targetTable.getName();
    ByteBuffer2 localStageListener;
    while ((localStageListener = this.uploader.nextChunk()) != null)
    {
      // Optionally keep a copy of every uploaded chunk on disk
      String str3 = this.properties.getProperty("SaveUploadChunks");
      if (!StringUtils.isNullOrEmpty(str3))
      {
        FileOutputStream localFileOutputStream = null;
        String str4 = this.tableInfo.location;
        if (StringUtils.isNullOrEmpty(str4)) {
          // Without a stage location the dump files are named after the table plus the statement
          // text's hash code.
          str4 = str2 + StringUtils.valueOf(paramString.hashCode());
        }
        String str5 = StringUtils.combinePath(str3, new StringBuilder().append(str4).append("-").append(str1).append("-").append(j).append(".buf").toString());
        try
        {
          localFileOutputStream = new FileOutputStream(str5);
          if (localFileOutputStream != null) {
            localFileOutputStream.write(localStageListener.getBytes(), 0, localStageListener.getLength());
          }
        }
        finally
        {
          if (localFileOutputStream != null) {
            localFileOutputStream.close();
          }
        }
      }
      // Each chunk is registered under the table name and its index joined by an underscore, for
      // example ORDERS_0 and ORDERS_1 for a two-chunk load into ORDERS.
      localStageHandler.addEntry(MessageFormatter.format("{0}_{1}", new String[] { str2, StringUtils.valueOf(j) }), localStageListener);
      j++;
    }
    int k = -1;
    try
    {
      k = localStageHandler.executeStage(paramString, this.request, this.columnNames);
      // Errors that the handler records without throwing are surfaced through lastException.
      this.lastException = localStageHandler.getException();
    }
    catch (FunctionException localFunctionException)
    {
      // The uploader is aborted only when the failure carries a cause; in both cases the exception
      // is rethrown.
      if (localFunctionException.getCause() != null) {
        this.uploader.abort();
      }
      throw localFunctionException;
    }
    return k;
  }
  
  /**
   * Builds the positional bind list for all buffered rows as alternating entries: the parameter
   * number as text, then a list of type, type name, value and JSON array. Numbers count only
   * columns with a type name, starting at 1.
   */
  private ArrayList buildBindValues()
    throws Exception
  {
    int i = 1;
    ArrayList localArrayList1 = new ArrayList();
    for (int j = 0; j < this.typeNames.length; j++) {
      if (this.typeNames[j] != null)
      {
        Object localObject = null;
        ArrayList localArrayList2 = this.columnValues[j];
        if (localArrayList2 == null) {
          // A column with no collected values binds a JSON null rather than an empty array.
          localObject = new JsonNull();
        } else {
          localObject = formatValues(this.columnTypes[j], localArrayList2);
        }
        ArrayList localArrayList3 = new ArrayList();
        localArrayList3.add("type");
        localArrayList3.add(this.typeNames[j]);
        localArrayList3.add("value");
        localArrayList3.add(localObject);
        
        // The parameter number is stored as text, such as "1" and "2", and increases only for
        // columns that were bound.
        localArrayList1.add(StringUtils.valueOf(i));
        localArrayList1.add(localArrayList3);
        
        i++;
      }
    }
    return localArrayList1;
  }
  
  /**
   * Fills the caller's list with the same layout as buildBindValues, but each column's array holds
   * only the value of row paramInt.
   */
  private void fillBindValues(ArrayList paramArrayList, int paramInt)
    throws Exception
  {
    int i = 1;
    for (int j = 0; j < this.typeNames.length; j++) {
      if (this.typeNames[j] != null)
      {
        Object localObject = null;
        ArrayList localArrayList1 = this.columnValues[j];
        if (localArrayList1 == null)
        {
          localObject = new JsonNull();
        }
        else
        {
          StringBuilder localStringBuilder = new StringBuilder();
          localStringBuilder.append("[");
          // A single row still goes out as a one-element JSON array, for example ["42"], to keep
          // the array-binding format.
          appendValue(this.columnTypes[j], localArrayList1, paramInt, localStringBuilder);
          localStringBuilder.append("]");
          localObject = new JsonSerializable(localStringBuilder.toString());
        }
        ArrayList localArrayList2 = new ArrayList();
        localArrayList2.add("type");
        localArrayList2.add(this.typeNames[j]);
        localArrayList2.add("value");
        localArrayList2.add(localObject);
        
        paramArrayList.add(StringUtils.valueOf(i));
        paramArrayList.add(localArrayList2);
        
        i++;
      }
    }
  }
  
  /**
   * Buffers one row column by column and, on the first rows, fixes each column's JDBC type,
   * warehouse type name and stage format.
   */
  private void collectRow(BindValueList paramBindValueList)
    throws Exception
  {
    if (this.columnIndexes == null) {
      this.columnIndexes = buildColumnIndexes(paramBindValueList);
    }
    // The session time zone and the BindingType property both feed the mapping from JDBC type to
    // warehouse type name.
    String str1 = this.session.getState().getTimeZoneName();
    String str2 = this.properties.getProperty("BindingType");
    for (int i = 0; i < this.columnNames.length; i++)
    {
      String str3 = this.columnNames[i];
      Object localObject1 = null;
      BindValue localBindValue;
      if (this.columnIndexes == null) {
        localBindValue = ConfigReader.findBindValue(paramBindValueList, str3);
      } else {
        localBindValue = paramBindValueList.get(this.columnIndexes.get(str3).intValue());
      }
      if (this.columnValues[i] == null) {
        this.columnValues[i] = new ArrayList();
      }
      // The type is set only while it is still 0, so the first row that provides a value decides
      // it for every later row.
      if (this.columnTypes[i] == 0) {
        if (localBindValue != null) {
          this.columnTypes[i] = localBindValue.getDataType();
        } else {
          // A column missing from the row falls back to VARCHAR (12 in java.sql.Types), with the
          // type name ANY.
          this.columnTypes[i] = 12;
        }
      }
      if (this.typeNames[i] == null) {
        if (localBindValue != null) {
          this.typeNames[i] = QueryExecutor.getSnowflakeType(localBindValue.getDataType(), str1, str2);
        } else {
          this.typeNames[i] = "ANY";
        }
      }
      if (this.columnFormats[i] == null) {
        this.columnFormats[i] = getTypeFormat(this.columnTypes[i]);
      }
      ArrayList localArrayList = this.columnValues[i];
      if (localBindValue == null) {
        localArrayList.add(null);
      } else {
        // The clone() result is stored rather than the caller's own object.
        localArrayList.add(localBindValue.clone());
      }
    }
  }
  
  /**
   * Appends one value as JSON text: a null string becomes the literal null, and anything else is
   * wrapped in double quotes as it is.
   */
  private void appendValue(int paramInt, ArrayList paramArrayList, int paramInt1, StringBuilder paramStringBuilder)
    throws Exception
  {
    String str = QueryExecutor.getBindValueString(paramInt, (BindValue)paramArrayList.get(paramInt1), this.properties, this.session.getState());
    if (str == null) {
      paramStringBuilder.append("null");
    } else {
      paramStringBuilder.append("\"").append(str).append("\"");
    }
  }
  
  /**
   * Joins all of a column's values into one JSON array, such as ["a","b"], or [] when the list is
   * empty.
   */
  private Object formatValues(int paramInt, ArrayList paramArrayList)
    throws Exception
  {
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append("[");
    for (int i = 0; i < paramArrayList.size(); i++)
    {
      appendValue(paramInt, paramArrayList, i, localStringBuilder);
      if (i + 1 < paramArrayList.size()) {
        localStringBuilder.append(",");
      }
    }
    localStringBuilder.append("]");
    return new JsonSerializable(localStringBuilder.toString());
  }
  
  // Upload part size limit per storage provider: 1 = Azure, 2 = AWS, 3 = GCP
  private int getPartLimit(int paramInt)
  {
    // An unknown storage type leaves the limit at 0, and only the three known providers read a
    // property, each defaulting to 83820544.
    int i = 0;
    if (paramInt == 2)
    {
      i = this.properties.getInt("AWSPARTSLIMITATION", 83820544);
      // AWS limits below 5242880 (5 × 1024 × 1024) are raised to it; for example, a setting of
      // 1000000 becomes 5242880.
      if (i < 5242880) {
        i = 5242880;
      }
    }
    else if (paramInt == 1)
    {
      i = this.properties.getInt("AZUREPARTSLIMITATION", 83820544);
    }
    else if (paramInt == 3)
    {
      i = this.properties.getInt("GCPPARTSLIMITATION", 83820544);
    }
    return i;
  }
  
  private InformationSchemaQueryBuilder findFreeTempTable(InformationSchemaQueryBuilder paramObjectName)
    throws Exception
  {
    // Allows three tries; the counter is decremented before each lookup, so the loop ends after
    // the third.
    int i = 3;
    InformationSchemaQueryBuilder localObjectName1 = null;
    do
    {
      String str1 = paramObjectName.getName() + "_TMP_";
      // Without a unique suffix every try tests the same name, for example ORDERS_TMP_, so all
      // three retries check one name.
      if (this.useUniqueSuffixes) {
        str1 = str1 + UUID.randomUUID().toString();
      }
      // A database or schema missing from the target name is taken from the session state.
      String str2 = paramObjectName.getDatabase();
      if (StringUtils.isNullOrEmpty(str2)) {
        str2 = this.session.getState().getDatabase();
      }
      String str3 = paramObjectName.getSchema();
      if (StringUtils.isNullOrEmpty(str3)) {
        str3 = this.session.getState().getSchema();
      }
      try
      {
        i--;
        // When database or schema is still unknown, an object listing is used; otherwise an empty
        // column list for the full name means that the table does not exist.
        if ((StringUtils.isNullOrEmpty(str2)) || (StringUtils.isNullOrEmpty(str3)))
        {
          TableInfo[] arrayOfTableEntry = this.properties.listObjects(str2, str3, str1);
          if ((arrayOfTableEntry == null) || (arrayOfTableEntry.length == 0))
          {
            InformationSchemaQueryBuilder localObjectName2 = InformationSchemaQueryBuilder.of(str2, str3, str1).build();
            return localObjectName2;
          }
        }
        else
        {
          // A non-empty column list means the name is taken, so the loop tries again.
          ColumnList localColumnList = ConfigReader.getColumns(this.properties, str2, str3, str1);
          if ((localColumnList == null) || (localColumnList.size() == 0))
          {
            InformationSchemaQueryBuilder localObjectName3 = InformationSchemaQueryBuilder.of(str2, str3, str1).build();
            return localObjectName3;
          }
        }
      }
      catch (FunctionException localFunctionException)
      {
        // A "does not exist" error means the name is free
        String str4 = ErrorFactory.getSqlState(localFunctionException);
        if ((StringUtils.equalsIgnoreCase(str4, "2003")) || (StringUtils.equalsIgnoreCase(str4, "002003")))
        {
          InformationSchemaQueryBuilder localObjectName4 = InformationSchemaQueryBuilder.of(str2, str3, str1).build();
          return localObjectName4;
        }
      }
    } while (i > 0);
    // Reached after three tries without a free name; both merge methods turn null into an "already
    // exists" error.
    return localObjectName1;
  }
  
  private SqlStatement createTempTable(InformationSchemaQueryBuilder paramObjectName)
    throws Exception
  {
    // Temporary table columns come from the SET/merge columns and the criteria columns gathered by
    // the merge visitors.
    ExpressionList localColumnCollection = new ExpressionList();
    localColumnCollection.addAll(this.mergeSource.columns);
    localColumnCollection.addAll(this.updateSource.columns.values());
    // With no collected columns, the temporary table copies every column of the target table,
    // including nullability, scale, precision, internal type and auto-increment.
    if (localColumnCollection.size() == 0)
    {
      InformationSchemaQueryBuilder localObjectName = this.targetTable.getObjectName();
      ColumnList localColumnList = ConfigReader.getColumns(this.properties, localObjectName.getDatabase(), localObjectName.getSchema(), localObjectName.getName());
      for (int i = 0; i < localColumnList.size(); i++)
      {
        ColumnDescriptor localColumnDescriptor = new ColumnDescriptor();
        localColumnDescriptor.name = localColumnList.getName(i);
        localColumnDescriptor.nullable = localColumnList.isNullable(i);
        localColumnDescriptor.scale = StringUtils.valueOf(localColumnList.getScale(i));
        localColumnDescriptor.precision = StringUtils.valueOf(localColumnList.getPrecision(i));
        localColumnDescriptor.internalType = localColumnList.getAttribute(i, "sf_internaltype");
        if (localColumnList.isAutoIncrement(i)) {
          localColumnDescriptor.autoIncrement = localColumnList.getAttribute(i, "sf_autoincrement");
        }
        // The warehouse-specific precision and scale attributes, when present, take precedence
        // over the generic ones.
        String str1 = localColumnList.getAttribute(i, "sf_numeric_precision");
        String str2 = localColumnList.getAttribute(i, "sf_numeric_scale");
        if (str1 != null) {
          localColumnDescriptor.precision = str1;
        }
        if (str2 != null) {
          localColumnDescriptor.scale = str2;
        }
        localColumnCollection.add(localColumnDescriptor);
      }
    }
    CreateTableStatement localTemporaryTable = new CreateTableStatement();
    localTemporaryTable.setColumns(localColumnCollection);
    localTemporaryTable.setTable(paramObjectName);
    // LOCAL TEMPORARY keeps the staging table scoped to the session.
    localTemporaryTable.setTableType("LOCAL TEMPORARY");
    return localTemporaryTable;
  }
  
  private SqlStatement buildTableRef(InformationSchemaQueryBuilder paramObjectName)
    throws Exception
  {
    // Builds the insert into the temporary table, using the merge and criteria expressions
    // collected for each bound column, in bound-column order.
    ExpressionList localColumnCollection = new ExpressionList();
    for (int i = 0; i < this.columnNames.length; i++)
    {
      if (this.mergeSource.byName.containsKey(this.columnNames[i])) {
        localColumnCollection.add(this.mergeSource.byName.get(this.columnNames[i]));
      }
      if (this.updateSource.expressions.containsKey(this.columnNames[i])) {
        localColumnCollection.add(this.updateSource.expressions.get(this.columnNames[i]));
      }
    }
    // Without collected expressions, each bound name maps to a temporary table column of the same
    // name with '@' stripped; for example, @ID fills column ID from bind @ID.
    if (localColumnCollection.size() == 0)
    {
      ColumnList localColumnList = ConfigReader.getColumns(this.properties, paramObjectName.getDatabase(), paramObjectName.getSchema(), paramObjectName.getName());
      for (int j = 0; j < this.columnNames.length; j++) {
        localColumnCollection.add(new ColumnReference(paramObjectName, StringUtils.stripChar(this.columnNames[j], '@'), new ValueNode(this.columnNames[j])));
      }
    }
    StatementContext localStatementContext = new StatementContext();
    localStatementContext.setTable(paramObjectName);
    localStatementContext.setColumns(localColumnCollection);
    return localStatementContext;
  }
  
  private MergeStatement buildUpdateMerge(InformationSchemaQueryBuilder paramObjectName, UpdateStatement paramUpdateTable)
    throws Exception
  {
    InformationSchemaQueryBuilder localObjectName1 = paramUpdateTable.getObjectName();
    InformationSchemaQueryBuilder localObjectName2 = InformationSchemaQueryBuilder.of(localObjectName1.getDatabase(), localObjectName1.getSchema(), localObjectName1.getName()).withAlias("Target").build();
    InformationSchemaQueryBuilder localObjectName3 = InformationSchemaQueryBuilder.of(paramObjectName.getDatabase(), paramObjectName.getSchema(), paramObjectName.getName()).withAlias("Source").build();
    // The update statement is cloned so that rewriting its condition leaves targetTable intact for
    // the rest of this object's life.
    UpdateStatement localUpdateTable = (UpdateStatement)paramUpdateTable.clone();
    OperatorSwapRule localOperatorSwapRule = new OperatorSwapRule(localObjectName2, localObjectName3);
    localOperatorSwapRule.rewrite(new SessionContext(localUpdateTable));
    Condition localCondition = localUpdateTable.getWhereCondition();
    
    ExpressionList localColumnCollection1 = new ExpressionList();
    // Each mapping becomes Target.col = Source.newName; the order of the SET entries follows
    // Hashtable enumeration, which is unspecified.
    Enumeration localEnumeration = this.newColumnNames.keys();
    while (localEnumeration.hasMoreElements())
    {
      String str1 = (String)localEnumeration.nextElement();
      String str2 = this.newColumnNames.get(str1);
      localColumnCollection1.add(new ColumnReference(localObjectName2, str1, new ColumnReference(localObjectName3, str2)));
    }
    ExpressionList localColumnCollection2 = new ExpressionList();
    localColumnCollection2.add(new MergeUpdateClause(localColumnCollection1));
    
    MergeStatement localMergeStatement = new MergeStatement(new SnowflakeSqlDialect());
    localMergeStatement.setSource(localObjectName3);
    localMergeStatement.setCondition(localCondition);
    localMergeStatement.setActions(localColumnCollection2);
    localMergeStatement.setTarget(localObjectName2);
    return localMergeStatement;
  }
  
  private MergeStatement buildDeleteMerge(InformationSchemaQueryBuilder paramObjectName, DeleteStatement paramDeleteTable)
    throws Exception
  {
    InformationSchemaQueryBuilder localObjectName1 = paramDeleteTable.getObjectName();
    InformationSchemaQueryBuilder localObjectName2 = InformationSchemaQueryBuilder.of(localObjectName1.getDatabase(), localObjectName1.getSchema(), localObjectName1.getName()).withAlias("Target").build();
    InformationSchemaQueryBuilder localObjectName3 = InformationSchemaQueryBuilder.of(paramObjectName.getDatabase(), paramObjectName.getSchema(), paramObjectName.getName()).withAlias("Source").build();
    // The DELETE's condition, rewritten over the Target and Source aliases, becomes the MERGE's
    // match condition, and its only action is delete.
    DeleteStatement localDeleteTable = (DeleteStatement)paramDeleteTable.clone();
    OperatorSwapRule localOperatorSwapRule = new OperatorSwapRule(localObjectName2, localObjectName3);
    localOperatorSwapRule.rewrite(new SessionContext(localDeleteTable));
    Condition localCondition = localDeleteTable.getWhereCondition();
    
    ExpressionList localColumnCollection = new ExpressionList();
    localColumnCollection.add(new DeleteAction());
    
    MergeStatement localMergeStatement = new MergeStatement(new SnowflakeSqlDialect());
    localMergeStatement.setSource(localObjectName3);
    localMergeStatement.setCondition(localCondition);
    localMergeStatement.setActions(localColumnCollection);
    localMergeStatement.setTarget(localObjectName2);
    return localMergeStatement;
  }
  
  private MergeStatement buildUpsertMerge(InformationSchemaQueryBuilder paramObjectName, StatementContext paramStatementContext)
    throws Exception
  {
    InformationSchemaQueryBuilder localObjectName1 = paramStatementContext.getObjectName();
    InformationSchemaQueryBuilder localObjectName2 = InformationSchemaQueryBuilder.of(localObjectName1.getDatabase(), localObjectName1.getSchema(), localObjectName1.getName()).withAlias("Target").build();
    InformationSchemaQueryBuilder localObjectName3 = InformationSchemaQueryBuilder.of(paramObjectName.getDatabase(), paramObjectName.getSchema(), paramObjectName.getName()).withAlias("Source").build();
    ColumnList localColumnList = null;
    
    ExpressionList localColumnCollection = new ExpressionList();
    
    // Without explicit keys or insert columns, the key columns come from the table metadata
    List localList = this.mergeSource.keys;
    // With neither tracked keys nor explicit columns, non-nullable target columns become the keys;
    // column i is paired with bound name i, so the table's column order must match the bound
    // columns.
    if ((localList.size() == 0) && (paramStatementContext.getMatchColumns().size() == 0))
    {
      localColumnList = ConfigReader.getColumns(this.properties, localObjectName2.getDatabase(), localObjectName2.getSchema(), localObjectName2.getName());
      for (int i = 0; i < localColumnList.size(); i++) {
        if (!localColumnList.isNullable(i))
        {
          // Keys are appended to mergeSource.keys itself, so they stay on the tracker after this
          // call.
          ColumnReference localColumnReference = new ColumnReference(localObjectName2, localColumnList.getName(i), new ValueNode(this.columnNames[i]));
          localList.add(localColumnReference);
          localColumnCollection.add(localColumnReference);
        }
        else
        {
          localColumnCollection.add(new ColumnReference(localObjectName2, localColumnList.getName(i), new ValueNode(this.columnNames[i])));
        }
      }
    }
    // An upsert has nothing to match on without at least one key.
    if (localList.size() == 0) {
      throw ErrorFactory.create(new MessageBuilder(SqlState.STMT, "No upsert keys found."));
    }
    ColumnReference localColumnReference1 = (ColumnReference)localList.get(0);
    // Builds Target.k = Source.k for the first key and ANDs the rest; for keys ID and REGION the
    // condition is Target.ID = Source.ID AND Target.REGION = Source.REGION.
    Condition localCondition = new ComparisonNode(new ColumnReference(localObjectName2, localColumnReference1.getName()), Operator.EQUAL, new ColumnReference(localObjectName3, localColumnReference1.getName()));
    for (int j = 1; j < localList.size(); j++)
    {
      ColumnReference localColumnReference2 = (ColumnReference)localList.get(j);
      localCondition = new LogicalNode(localCondition, LogicalOperator.And, new ComparisonNode(new ColumnReference(localObjectName2, localColumnReference2.getName()), Operator.EQUAL, new ColumnReference(localObjectName3, localColumnReference2.getName())));
    }
    KeyResolver localKeyResolver = new KeyResolver(this.merger);
    
    ExpressionList localColumnCollection1 = new ExpressionList();
    ExpressionList localColumnCollection2 = new ExpressionList();
    
    ExpressionList localColumnCollection3 = paramStatementContext.getMatchColumns();
    // Without explicit columns, non-nullable columns go only into the insert list, while nullable
    // ones go into both the insert and update lists.
    if (localColumnCollection3.size() == 0) {
      if (localColumnList == null) {
        localColumnList = ConfigReader.getColumns(this.properties, localObjectName2.getDatabase(), localObjectName2.getSchema(), localObjectName2.getName());
      }
      for (int k = 0; k < localColumnList.size(); k++) {
        // Non-nullable columns are treated as keys here as well, so they are inserted but never
        // updated.
        if (!localColumnList.isNullable(k))
        {
          localColumnCollection1.add(new ColumnReference(localObjectName2, localColumnList.getName(k), new ColumnReference(localObjectName3, localColumnList.getName(k))));
        }
        else
        {
          localColumnCollection2.add(new ColumnReference(localObjectName2, localColumnList.getName(k), new ColumnReference(localObjectName3, localColumnList.getName(k))));
          localColumnCollection1.add(new ColumnReference(localObjectName2, localColumnList.getName(k), new ColumnReference(localObjectName3, localColumnList.getName(k))));
        }
      }
    } else {
      for (int k = 0; k < localColumnCollection3.size(); k++)
      {
        BaseExpression localBaseExpression = (BaseExpression)localColumnCollection3.get(k);
        ResolvedColumn localResolvedColumn = localKeyResolver.resolve(localBaseExpression);
        // Columns the resolver marks as keys are only inserted, and every other column is both
        // inserted and updated.
        if ((localResolvedColumn != null) && (localResolvedColumn.isKey()))
        {
          localColumnCollection1.add(new ColumnReference(localObjectName2, localBaseExpression.getName(), new ColumnReference(localObjectName3, localBaseExpression.getName())));
        }
        else
        {
          localColumnCollection2.add(new ColumnReference(localObjectName2, localBaseExpression.getName(), new ColumnReference(localObjectName3, localBaseExpression.getName())));
          localColumnCollection1.add(new ColumnReference(localObjectName2, localBaseExpression.getName(), new ColumnReference(localObjectName3, localBaseExpression.getName())));
        }
      }
    }
    ExpressionList localColumnCollection4 = new ExpressionList();
    localColumnCollection4.add(new MergeInsertClause(localColumnCollection1));
    // An update clause is added only when some non-key column exists; otherwise the MERGE only
    // inserts.
    if (localColumnCollection2.size() > 0) {
      localColumnCollection4.add(new MergeUpdateClause(localColumnCollection2));
    }
    // Unlike the update and delete merges, this one uses the shared dialect rather than a new one.
    MergeStatement localMergeStatement = new MergeStatement(this.context);
    localMergeStatement.setTarget(localObjectName2);
    localMergeStatement.setSource(localObjectName3);
    localMergeStatement.setCondition(localCondition);
    localMergeStatement.setActions(localColumnCollection4);
    return localMergeStatement;
  }
  
  // CSV-style quoting: null becomes an empty field, empty text becomes ""
  private String quoteValue(String paramString)
  {
    // Both a missing bind and a null value passed in come out as an empty field, while the empty
    // string is kept distinct as two quotes.
    if (paramString == null) {
      return "";
    }
    if (paramString.length() == 0) {
      return "\"\"";
    }
    // Text without a quote, newline, comma or backslash is written unquoted.
    if ((paramString.indexOf('"') < 0) && (paramString.indexOf('\n') < 0) && (paramString.indexOf(',') < 0) && (paramString.indexOf('\\') < 0)) {
      return paramString;
    }
    // Inner quotes are doubled inside the wrapping quotes; for example, a"b becomes "a""b".
    return '"' + paramString.replaceAll("\"", "\"\"") + '"';
  }
  
  private String getTypeFormat(int paramInt)
  {
    String str = null;
    // Maps the java.sql.Types codes for DATE, TIME, TIMESTAMP, BINARY and VARBINARY to the stage's
    // format strings; every other type gets null.
    if (paramInt == 91) {
      str = this.tableInfo.metadata.dateFormat;
    } else if (paramInt == 92) {
      str = this.tableInfo.metadata.timeFormat;
    } else if (paramInt == 93) {
      str = this.tableInfo.metadata.timestampFormat;
    } else if ((paramInt == -2) || (paramInt == -3)) {
      str = this.tableInfo.metadata.binaryFormat;
    }
    return str;
  }
  
  private byte[] toBytes(String paramString)
    throws Exception
  {
    char[] arrayOfChar = paramString.toCharArray();
    return StringUtils.toBytes(new String(arrayOfChar));
  }
  
  private void checkTableExists(SqlStatement paramTableDefinition)
    throws Exception
  {
    InformationSchemaQueryBuilder localObjectName = paramTableDefinition.getObjectName();
    String str1 = localObjectName.getDatabase();
    // A missing database or schema falls back to the connection properties, and an empty property
    // value counts as unset.
    if (str1 == null) {
      str1 = StringUtils.defaultIfEmpty(this.properties.getProperty("database"), null);
    }
    String str2 = localObjectName.getSchema();
    if (str2 == null) {
      str2 = StringUtils.defaultIfEmpty(this.properties.getProperty("schema"), null);
    }
    String str3 = localObjectName.getName();
    // With ignorecase, all three parts are upper-cased, but only when both database and schema are
    // known.
    if ((this.properties.getBoolean("ignorecase", false)) && (!StringUtils.isNullOrEmpty(str1)) && (!StringUtils.isNullOrEmpty(str2)))
    {
      str1 = str1.toUpperCase();
      str2 = str2.toUpperCase();
      str3 = str3.toUpperCase();
    }
    // Without both database and schema the check is skipped, and the constructor goes on as if the
    // table existed.
    if ((StringUtils.isNullOrEmpty(str1)) || (StringUtils.isNullOrEmpty(str2))) {
      return;
    }
    // The database is the only part placed in the SQL text, as a quoted identifier with any inner
    // quotes doubled; catalog, schema and table name are passed as bind values.
    String str4 = "SELECT COUNT(*) FROM \"" + str1.replace("\"", "\"\"") + "\"" + ".INFORMATION_SCHEMA.TABLES" + " WHERE TABLE_CATALOG = @p1" + " AND TABLE_SCHEMA = @p2" + " AND TABLE_NAME = @p3";
    SessionContext localSessionContext = SessionContext.parse(str4);
    
    StatementExecutor localStatementExecutor = null;
    ResultSet2 localResultSet2 = null;
    try
    {
      localStatementExecutor = new StatementExecutor(this.properties, this.session.getState(), new ParsedStatement(localSessionContext));
      localStatementExecutor.setAsync(false);
      BindValueList localBindValueList = new BindValueList();
      localBindValueList.add(new BindValue("p1", Types.VARCHAR, str1));
      localBindValueList.add(new BindValue("p2", Types.VARCHAR, str2));
      localBindValueList.add(new BindValue("p3", Types.VARCHAR, str3));
      
      localResultSet2 = localStatementExecutor.executeWithBindings(localBindValueList, 16);
      // Anything other than a count of exactly 1, including no row at all, is reported as a
      // missing table.
      if ((!localResultSet2.next()) || (1 != ((Integer)localResultSet2.getValue(0, 4)).intValue())) {
        throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder().message("No such table [{0}].", new Object[] { localObjectName.getFullName() }).build());
      }
    }
    finally
    {
      // Cleanup errors are swallowed so that they cannot replace the outcome of the check itself.
      if (localResultSet2 != null) {
        try
        {
          localResultSet2.close();
        }
        catch (Exception localException1) {}
      }
      if (localStatementExecutor != null) {
        try
        {
          localStatementExecutor.release();
        }
        catch (Exception localException2) {}
      }
    }
  }
  
  // Renames SET columns that also appear in the criteria so both can live in the temporary table
  private void renameConflictingColumns(ColumnTracker paramColumnTracker, CriteriaColumnCollector paramCriteriaColumnCollector, Hashtable<String, String> paramHashtable)
    throws Exception
  {
    // With unique suffixes the suffix is _NEW_ plus a GUID; without them it is always _NEW_.
    String str1 = "_NEW_";
    if (this.useUniqueSuffixes) {
      str1 = str1 + StringUtils.newGuid();
    }
    for (ColumnDescriptor localColumnDescriptor : paramColumnTracker.columns)
    {
      // For UPDATE t SET STATUS = ? WHERE STATUS = ?, STATUS is mapped to STATUS_NEW_<guid> and
      // the descriptor itself is renamed, so the temporary table holds both the criteria value and
      // the new value.
      if (paramCriteriaColumnCollector.columns.containsKey(localColumnDescriptor.name))
      {
        paramHashtable.put(localColumnDescriptor.name, localColumnDescriptor.name + str1);
        localColumnDescriptor.name = localColumnDescriptor.name + str1;
        continue;
      }
      paramHashtable.put(localColumnDescriptor.name, localColumnDescriptor.name);
    }
    // Expressions tracked by name are replaced with references to the mapped column name, so that
    // buildTableRef fills the renamed column.
    Enumeration localEnumeration = paramColumnTracker.byName.keys();
    while (localEnumeration.hasMoreElements())
    {
      String str2 = (String)localEnumeration.nextElement();
      BaseExpression localBaseExpression = paramColumnTracker.byName.get(str2);
      if (paramHashtable.containsKey(localBaseExpression.getName())) {
        paramColumnTracker.byName.put(str2, new ColumnReference(paramHashtable.get(localBaseExpression.getName()), localBaseExpression.getExpression()));
      }
    }
  }
}
