package DradaTix;

import java.math.BigDecimal;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base for results that arrive as chunks fetched in parallel. The constructor reads the chunk list
 * from the response and starts prefetchThreads fetch tasks. Subclasses provide row access.
 */
abstract class AbstractChunkedResult
implements ResultSet2, PoolListener
{
  protected JsonPathReader response;
  protected String requestId;
  protected boolean treatDecimalAsInt;
  protected RequestConfig session;
  protected SessionState context;
  protected byte buffer[];
  protected int nextChunkIndex;
  protected int prefetchThreads;
  protected Chunk chunks[] = null;
  /**
   * Static, so URL refreshes are serialized across every instance, not only within this one.
   */
  private static final Object CHUNK_LOCK = new Object();
  protected ChunkScheduler chunkScheduler;
  protected int timeoutSec = 0;
  protected int threadCount = 0;
  private static ValueConverter converter = new ValueConverter();
  private String queryId;
  private Hashtable<String, String> responseHeaders;
  private int cloudType = 0;
  private boolean httpTestMode = false;
  private boolean skipFirstChunk = false;
  private long memoryThreshold;
  /**
   * Atomic because fetch threads add and release bytes without holding stateLock.
   */
  private AtomicLong cachedBytes = new AtomicLong(0);
  protected final Object stateLock = new Object();
  protected boolean closed = false;
  protected DownloadContext chunkLayout;
  protected WorkerPool downloadPool;
  protected Exception error;

  protected AbstractChunkedResult(String requestId, JsonPathReader json, boolean treatDecimalAsInt, String queryId, int numberOfThreads, RequestConfig session, SessionState context)
  throws Exception
  {
    response = json;
    this.queryId = queryId;
    this.requestId = requestId;
    prefetchThreads = numberOfThreads;
    this.treatDecimalAsInt = treatDecimalAsInt;
    this.session = session;
    this.context = context;
    httpTestMode = !StringUtils.isNullOrEmpty(session.getProperty("HTTPTestFile"));
    memoryThreshold = session.getInt("MemoryThreshold", 1536);
    // the threshold is configured in megabytes
    if(memoryThreshold > 0) {
      // For example, the default 1536 becomes 1536 << 20 = 1,610,612,736 bytes. Zero or a negative
      // value turns off the memory check in throttleDownloads.
      memoryThreshold <<= 20;
    }
    timeoutSec = session.getInt("Timeout", 60);
    threadCount = RetryConfig.resolveThreadCount(this.session);
    responseHeaders = QueryExecutor.parseChunkHeaders(json);
    cloudType = detectCloudType(responseHeaders);
    List<Chunk> definitions = QueryExecutor.parseChunks(json, cloudType, httpTestMode);
    chunks = new Chunk[definitions.size()];
    List<Integer> bucketSizes = new ArrayList<>();
    for(int i = 0; i < definitions.size(); i++) {
      chunks[i] = definitions.get(i);
      bucketSizes.add(Integer.valueOf(chunks[i].size));
      double sizeKb = (double)chunks[i].size / 1024.0D;
      this.session.log(2, LogLevel.CHUNK_DATA.forConnection(this.session.getConnectionId()), "Received Chunk#{0} information, Size {1}(KB), RowCount {2}.", Integer.valueOf(i), sizeFormat.format(sizeKb), Integer.valueOf(definitions.get(i).rowCount));
    }

    // With no chunks, chunkScheduler, chunkLayout, buffer and downloadPool stay null.
    // throttleDownloads and createChunkDownloader depend on them.
    if(chunks.length > 0) {
      chunkScheduler = new ChunkScheduler(chunks);
      int bounds[] = QueryExecutor.computeBucketBounds(bucketSizes);
      chunkLayout = new DownloadContext(bounds[0], bounds[1], bounds[2]);
      buffer = new byte[bounds[2]];
      downloadPool = new WorkerPool(this, prefetchThreads);
      // One fetch task per prefetch thread, all sharing the same scheduler.
      for(int i = 0; i < prefetchThreads; i++) {
        downloadPool.submit(new ChunkFetchTask(i, this, chunkScheduler));
      }
    }
  }

  public String getRequestId()
  {
    return requestId;
  }

  public BindMetadata[] getBindMetaData()
  throws FunctionException
  {
    // A response without a binds section gives an empty array, not null.
    if(!response.hasPath("/json/data/metaDataOfBinds/"))
      return new BindMetadata[0];
    response.select("/json/data/metaDataOfBinds/");
    int count = response.getChildCount();
    String columnPath = "$.data.metaDataOfBinds[{0}].{1}";
    List<BindMetadata> columns = new ArrayList<>();
    for(int i = 0; i < count; i++) {
      response.select(MessageFormatter.format(columnPath, new String[] {
            i + "", "type"
            }));
      String typeName = response.getValue();
      int precision = 0;
      response.select(MessageFormatter.format(columnPath, new String[] {
            i + "", "precision"
            }));
      String rawPrecision = response.getValue();
      // A missing or empty precision, or the literal "null", leaves it at 0. The scale below is
      // handled the same way.
      if(!StringUtils.isNullOrEmpty(rawPrecision) && !StringUtils.equalsIgnoreCase(rawPrecision, "null"))
        precision = StringUtils.toInt(rawPrecision, 0);
      int scale = 0;
      response.select(MessageFormatter.format(columnPath, new String[] {
            i + "", "scale"
            }));
      String rawScale = response.getValue();
      if(!StringUtils.isNullOrEmpty(rawScale) && !StringUtils.equalsIgnoreCase(rawScale, "null"))
        scale = StringUtils.toInt(rawScale, 0);
      response.select(MessageFormatter.format(columnPath, new String[] {
            i + "", "name"
            }));
      String columnName = response.getValue();
      boolean convertTypes = session.getBoolean("DowncastNumbers", true);
      columns.add(new BindMetadata(columnName, QueryExecutor.getSqlType(typeName, precision, scale, treatDecimalAsInt, convertTypes)));
    }

    return columns.toArray(new BindMetadata[columns.size()]);
  }

  public String fetchQueryId()
  {
    // Reads only from the response and returns null when it has no queryId. The queryId field is
    // not consulted.
    if(response.hasPath("/json/data/queryId")) {
      response.select("/json/data/queryId");
      return response.getValue();
    } else {
      return null;
    }
  }

  @Override
  public abstract boolean isChunkReady()
  throws Exception;

  @Override
  public abstract boolean next()
  throws Exception;

  @Override
  public abstract boolean isNullAt(int i)
  throws Exception;

  @Override
  public abstract void close()
  throws Exception;

  @Override
  public abstract ColumnMetadata[] getMetaData()
  throws Exception;

  @Override
  public abstract Object getObject(int i)
  throws Exception;

  @Override
  public abstract Object getValue(int i, int j)
  throws Exception;

  @Override
  public abstract int getRowCount();

  @Override
  public abstract int getColumnCount()
  throws Exception;

  public ChunkDownloader createChunkDownloader(Chunk chunk)
  {
    ChunkBuffer chunkBuffer = chunkLayout.allocate(chunk.size);
    return new ChunkDownloader(queryId, chunkBuffer, chunk, responseHeaders, session);
  }

  // Blocks while too many chunks are queued ahead or the cached data exceeds the memory threshold.
  public void throttleDownloads()
  {
    while(true) {
      synchronized(stateLock) {
        // Once closed, this returns at once so fetch tasks stop blocking.
        if(!closed) {
          int nextLoad = chunkScheduler.getNextIndex();
          int minLoad = chunkScheduler.getMinChunkSize();
          long currentBytes = getCachedBytes();
          // With 4 prefetch threads, this waits once the scheduler is 8 or more indices ahead of
          // nextChunkIndex. The memory test waits while cached bytes reach the threshold plus the
          // smallest chunk size.
          if(nextLoad - nextChunkIndex >= prefetchThreads * 2 || memoryThreshold > 0L && currentBytes >= memoryThreshold + (long)minLoad) {
            // Trims only when strictly over the threshold, not within the one-chunk margin above.
            if(memoryThreshold > 0L && currentBytes > memoryThreshold) {
              trimBufferPool();
            }
            // Waiting releases stateLock so consumers can advance nextChunkIndex. The loop then
            // checks again.
            SyncUtil.waitOn(stateLock, 20);
            continue;
          }
        }
      }
      return;
    }
  }

  protected boolean hasMoreChunks()
  throws Exception
  {
    if(nextChunkIndex < chunks.length)
      return true;
    else
      return false;
  }

  protected void refreshChunkUrl(Chunk chunk)
  throws Exception
  {
    // The unlocked check avoids contention while the URL is valid. The second check inside the
    // lock catches a refresh another thread finished meanwhile.
    if(chunk.isUrlValid())
      return;
    synchronized(CHUNK_LOCK) {
      if(chunk.isUrlValid())
        return;
      if(session.getLogger() != null) {
        session.getLogger().log(2, LogLevel.CHUNK_URL, MessageFormatter.format("The chunk#{0} download url is expired at '{1}'", new String[] {
              chunk.index + "", chunk.expiresAt.toString()
              }));
      }
      StringBuilder resultPath = new StringBuilder();
      resultPath.append("/queries/").append(queryId).append("/result");
      String data = QueryExecutor.getRequest(QueryExecutor.buildRequestUrl(session, resultPath.toString()), session, context);
      Exception exception = QueryExecutor.getServerException(data);
      // A server error in the reply is thrown before any parsing.
      if(exception != null)
        throw exception;
      JsonPathReader json = new JsonPathReader();
      json.setConfig("StringProcessingOptions=3");
      json.setInput(data);
      json.setStrict(true);
      json.parse();
      List<Chunk> chunkList = QueryExecutor.parseChunks(json, cloudType, httpTestMode);
      // One refresh updates the URL and expiry of every chunk by position, not just the expired
      // one. chunkList must not be longer than chunks.
      for(int i = 0; i < chunkList.size(); i++) {
        chunks[i].url = chunkList.get(i).url;
        chunks[i].expiresAt = chunkList.get(i).expiresAt;
        double sizeKb = (double)chunkList.get(i).size / 1024.0D;
        session.log(2, LogLevel.CHUNK_DATA.forConnection(session.getConnectionId()), "Refreshed Chunk#{0} information, Size {1}(KB), RowCount {2}.", Integer.valueOf(i), sizeFormat.format(sizeKb), Integer.valueOf(chunkList.get(i).rowCount));
      }
    }
  }

  /**
   * Callers pass a positive byte count; it is negated here.
   */
  protected void releaseCachedBytes(long toSubstract)
  {
    cachedBytes.addAndGet(-toSubstract);
    // Logged in KB via >> 10, for example 3,145,728 bytes shows as 3072.
    session.log(2, LogLevel.CHUNK_DATA, "Current cached chunk data size is {0} KB", new Object[] {
        Long.valueOf(getCachedBytes() >> 10)
    });
  }

  protected void addCachedBytes(long toAdd)
  {
    cachedBytes.addAndGet(toAdd);
    session.log(2, LogLevel.CHUNK_DATA, "Current cached chunk data size is {0} KB", new Object[] {
        Long.valueOf(getCachedBytes() >> 10)
    });
  }

  protected long getCachedBytes()
  {
    return cachedBytes.get();
  }

  protected void setSkipFirstChunk(boolean skipFirstChunk)
  {
    this.skipFirstChunk = skipFirstChunk;
  }

  private void trimBufferPool()
  {
    // Drops one buffer from each size class and then compacts. Called only while over the memory
    // threshold.
    chunkLayout.trimSmall(1);
    chunkLayout.trimMedium(1);
    chunkLayout.trimLarge(1);
    chunkLayout.compact();
  }

  // 1 = Azure, 2 = AWS, 3 = Google Cloud, 0 = none of them, judged by the header prefixes
  private int detectCloudType(Hashtable<String, String> headers)
  {
    // The first matching key decides. Hashtable enumeration order is unspecified, so headers with
    // mixed prefixes give no fixed answer.
    Enumeration<String> headerKeys = headers.keys();
    for(; headerKeys.hasMoreElements(); ) {
      String key = headerKeys.nextElement();
      if(StringUtils.startsWith(key, "x-ms", true))
        return 1;
      if(StringUtils.startsWith(key, "x-amz", true))
        return 2;
      if(StringUtils.startsWith(key, "x-goog", true))
        return 3;
    }

    return 0;
  }

  /**
   * The second converter argument is the value used for that type: 0, false or null. Types not
   * listed are returned unchanged.
   */
  public static Object convertValue(int type, Object value, boolean bigDecimalSupported)
  throws Exception
  {
    switch(type) {
      case Types.TINYINT:
        return converter.toByte(value, (byte)0);

      case Types.BIGINT:
        // BIGINT keeps a BigDecimal only when the caller supports it; otherwise it is narrowed to
        // long.
        if((value instanceof BigDecimal) && bigDecimalSupported)
          return value;
        else
          return converter.toLong(value, 0L);

      case Types.INTEGER:
        return converter.toInt(value, 0);

      case Types.DECIMAL:
        return converter.toBigDecimal(value, (BigDecimal)null);

      case Types.FLOAT:
        return converter.toFloat(value, 0.0F);

      case Types.DOUBLE:
        return converter.toDouble(value, 0.0D);

      case Types.SMALLINT:
        return converter.toShort(value, (short)0);

      case Types.VARCHAR:
        return converter.asString(value, (String)null);

      case Types.BOOLEAN:
        return converter.toBoolean(value, false);
    }
    return value;
  }

  @Override
  public void onChunkError(PoolWorker working, PoolTask task, Exception error)
  {
    // Logs only ChunkFetchTask failures at level 2 or above. The error is recorded either way.
    if((task instanceof ChunkFetchTask) && session.getLogger() != null && session.getLogLevel() >= 2) {
      ChunkFetchTask chunkTask = (ChunkFetchTask)task;
      session.getLogger().log(2, LogLevel.CHUNK_DATA.forConnection(session.getConnectionId()), "{0} failed to download chunk#{1}. Error: {2}.", chunkTask.getName(), Integer.valueOf(chunkTask.getChunkIndex()), StringUtils.getErrorMessage(error));
    }
    // Only the latest failure is kept; each one overwrites the previous.
    this.error = new FunctionException("CoreException", StringUtils.getErrorMessage(error), error);
  }

  @Override
  public void logWarning(String message)
  {
    session.log(5, LogLevel.WORKER_POOL, message);
  }

  NumberFormat sizeFormat;

  {
    // Instance initializers run before the constructor body, so sizeFormat is ready for its
    // logging. "#.00" prints 0.5 as ".50".
    sizeFormat = new DecimalFormat("#.00");
  }
}
