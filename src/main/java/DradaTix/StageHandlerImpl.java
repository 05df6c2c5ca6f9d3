/*
 * Runs stage transfers to and from cloud storage by queuing one task per file on a TaskScheduler
 * and then polling until every task has reported back, a timeout passes or the handler is
 * cancelled. fetchRequestStage uploads local files matched by a path pattern, gzipping them when
 * allowed. executeStage uploads in-memory stage entries and then runs a copy query, summing the
 * rows loaded. fetchStage posts a command, parses the returned stage info and downloads each
 * listed source location. Scheduler callbacks track tasks in flight, collect report rows, and
 * record the completion count and time that waitForCompletion polls.
 */
package DradaTix;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

class StageHandlerImpl
  extends StageHandler implements JobListener
{
  /**
   * cancelLock only serves as the monitor that waitForCompletion sleeps on between polls;
   * resultLock guards activeJobs, and streamLock guards openStreams.
   */
  private final Object cancelLock = new Object();
  private final Object resultLock = new Object();
  private final Object streamLock = new Object();
  private StageInfo stageConfig;
  private SessionState context;
  private RequestConfig session;
  private TaskScheduler jobExecutor;
  /**
   * Report rows of finished tasks, returned as the rows of the upload and download result sets.
   */
  private List<String[]> results;
  private List<Task> activeJobs = new ArrayList<Task>();
  private List<InputStream> openStreams = new ArrayList<InputStream>();
  private boolean cancelled = false;
  /**
   * Number of completions the current operation expects; each entry method sets it before queuing,
   * and waitForCompletion stops once completedCount reaches it.
   */
  private int pendingCount;
  /**
   * Time of the last task completion in milliseconds, where 0 means none yet. The timeout is
   * measured from this value, so each finished task pushes the deadline back.
   */
  protected AtomicLong lastActivityTime = new AtomicLong(0);
  protected AtomicInteger completedCount = new AtomicInteger(0);

  public StageHandlerImpl(int maxThreads, StageInfo stage, RequestConfig session,
    SessionState settings)
    throws Exception
  {
    stageConfig = stage;
    this.session = session;
    context = settings;
    results = new ArrayList<String[]>();
    jobExecutor = new TaskScheduler(this, maxThreads);
  }

  @Override
  public ResultSet2 fetchRequestStage(StageRequest request)
    throws Exception
  {
    String path = request.getSourcePath();
    if (StringUtils.isNullOrEmpty(path))
      throw ErrorFactory.create(new MessageBuilder("No files to upload."));
    // check whether the file path start with ~, process it
    if (path.charAt(0) == '~')
    {
      String userHome = System.getProperty("user.home");
      path = userHome + path.substring(1);
    }
    // get parent and prefix
    String parent = StringUtils.getParentPath(path);
    String prefix = path.substring(parent.length() + 1);
    String[] files = StringUtils.splitPaths(parent, prefix, true);
    if (files.length == 0)
      throw ErrorFactory.create(new MessageBuilder("No files to upload."));
    // Set before any task is queued, so waitForCompletion knows how many completions to wait for.
    pendingCount = files.length;
    // get the stage info
    if (stageConfig.stageType != 2)
      queryStageInfo(request, session, context, stageConfig);
    for (int i = 0; i < files.length; i++)
    {
      String suffix = null;
      InputStream inputStream = null, sourceStream = null;
      long dataSize = 0;
      String sourceCompression = "NONE";
      String fileName = StringUtils.getFileName(files[i]);
      // The first match wins, and compression is turned off by any of these: auto-compress
      // disabled, a file already recognised as compressed, an explicit source compression other
      // than AUTO_DETECT (which is also recorded as the source compression), or a content hash.
      // Example: a plain "a.csv" with auto-compress on, no source compression and no hash is
      // gzipped.
      boolean compress = true;
      String srcCompression = request.getSourceCompression();
      if (!request.isAutoCompress())
        compress = false;
      else if (isCompressedFile(files[i]))
        compress = false;
      else if (!StringUtils.isNullOrEmpty(srcCompression) && !StringUtils.isEqual(
        srcCompression, "AUTO_DETECT"))
      {
        compress = false;
        sourceCompression = srcCompression;
      }
      else if (!StringUtils.isNullOrEmpty(request.getContentHash()))
        compress = false;

      dataSize = StringUtils.getFileSize(files[i]);
      if (compress)
      {
        // The whole file is compressed into memory and uploaded from a byte array, with ".gz" as
        // the target suffix and GZIP as the target compression.
        sourceStream = new java.io.FileInputStream(files[i]);
        inputStream = new ByteArrayInputStream(compressStream(fileName, sourceStream));
        suffix = ".gz";
        sourceCompression = "GZIP";
      }
      else
      {
        if (isCompressedFile(files[i]))
          sourceCompression = getCompressionType(files[i]);
        inputStream = new java.io.FileInputStream(files[i]);
      }

      // Tracked so that close can close the stream when the operation is cancelled.
      synchronized (streamLock)
      {
        openStreams.add(inputStream);
      }

      UploadOperation upload = newStreamUploadTask(request.isOverwrite(), fileName, inputStream);
      upload.initReport(); // init the report
      upload.setTargetSuffix(suffix);
      upload.setOverwrite(request.isOverwrite());
      upload.setChecksum(request.getContentHash());
      upload.setEncryptKey(request.getEncryptKey());
      upload.setEncryptIv(request.getEncryptIv());
      // srcCompression is normalised only for the task: empty becomes NONE, and AUTO_DETECT is
      // resolved from the file. The target compression is sourceCompression, which is GZIP when
      // this method compressed the file.
      if (StringUtils.isNullOrEmpty(srcCompression))
        srcCompression = "NONE";
      else if (StringUtils.isEqual(srcCompression, "AUTO_DETECT"))
        srcCompression = getCompressionType(files[i]);
      upload.setSourceSize(dataSize);
      upload.setSourceCompression(srcCompression);
      upload.setTargetCompression(sourceCompression);
      jobExecutor.add(upload);
    }
    // wait for finish
    waitForCompletion();
    // return the last exception
    if (exception != null)
      throw exception;
    // return the result columns
    return new RowResultSet(stageColumns, results);
  }

  @Override
  public void close()
  {
    // Shuts the scheduler down, asks every task still in flight to clean up, and closes all
    // tracked streams while ignoring close errors. Setting cancelled makes a running
    // waitForCompletion loop exit on its next poll.
    if (jobExecutor != null)
      jobExecutor.shutdown();
    // close stream task
    synchronized (resultLock)
    {
      for (Task task : activeJobs)
      {
        if (task instanceof UploadOperation)
          ((UploadOperation)task).cleanup();
        else if (task instanceof RetryingUploadTask)
          ((RetryingUploadTask)task).finish();
      }
      activeJobs.clear();
    }
    // close all files
    synchronized (streamLock)
    {
      for (InputStream stream : openStreams)
      {
        try
        {
          stream.close();
        }
        catch (Exception e)
        {
        }
      }
      openStreams.clear();
    }
    cancelled = true;
    if (session.getLogger() != null)
      session.getLogger().log(1, LogLevel.WARNING.forConnection(session.getConnectionId()),
        MessageFormatter.format("Warning: The stage operation to '{0}' is canceled.",
          stageConfig.location));

  }

  @Override
  public int executeStage(String insertSql, SessionContext sctx, String[] copyColumns)
    throws Exception
  {
    // prepare the file
    String stageBase = prepareStage(sctx, stageConfig, session, context);
    pendingCount = stageEntries.size();
    for (int i = 0; i < stageEntries.size(); i++)
    {
      StageEntry entry = stageEntries.get(i);
      UploadOperation task = newByteUploadTask(true, entry.path, entry.content.getBytes());
      jobExecutor.add(task);
    }
    // now wait for the termination
    waitForCompletion();
    // issue the SQL
    List<String> loadedFiles = new ArrayList<String>();
    try
    {
      int affected = 0;
      // Each result row with a non-empty file name adds its rows_loaded to the total; for example,
      // two files loading 10 and 5 rows return 15. Rows with no file name are skipped.
      ChunkResultSet result = buildCopyIntoQuery(stageConfig.stageName, stageBase, copyColumns,
        SessionContext.lookup(insertSql).getOptions(), session, context);
      while (result.next())
      {
        String file = (String)result.getValueByName("file", Types.VARCHAR);
        if (StringUtils.isNullOrEmpty(file))
          continue;
        loadedFiles.add(file);
        affected += (Integer)result.getValueByName("rows_loaded", Types.INTEGER);
      }
      return affected;
    }
    finally
    {
      // check remove the files
      if (stageConfig.metadata.purge)
      {
        for (int i = 0; i < loadedFiles.size(); i++)
          removeStageFile(loadedFiles.get(i), stageConfig, session, context);
      }
    }
  }

  @Override
  public ResultSet2 fetchStage(StageDescribeRequest request)
    throws Exception
  {
    String localDir = request.getLocalDirectory();
    String command = StringUtils.escapeIdentifier(request.getCommand(), false);
    // Ensures the session url ends with '/' before appending the query-request path and a random
    // requestId parameter.
    String servurl = session.get("url");
    if (servurl.charAt(servurl.length() - 1) != '/')
      servurl += "/";
    StringBuilder url = new StringBuilder();
    url.append(servurl).append("queries/v1/query-request").append("?");
    url.append("requestId=").append(UUID.randomUUID().toString());
    final boolean isTestMode = QueryExecutor.isHttpTestFileEnabled(session);
    String body = QueryExecutor.toJson(QueryExecutor.buildRequestBody(command, null, isTestMode));
    String response = QueryExecutor.sendPostWithContentType(url.toString(),
      body, "application/json", session, context);
    // parseStageInfo fills stageConfig, including sourceLocations, and one download task is queued
    // per location, each given its index.
    parseStageInfo(response, stageConfig);
    int fileCount = stageConfig.sourceLocations.length;
    pendingCount = fileCount;
    for (int i = 0; i < fileCount; i++)
    {
      RetryingUploadTask task = newRemoteTask(stageConfig.storageType, i, localDir);
      jobExecutor.add(task);
    }
    // wait for finish
    waitForCompletion();
    // return the last exception
    if (exception != null)
      throw exception;
    return new RowResultSet(fileColumns, results);
  }

  @Override
  public void onStarted(Job job)
  {
    // do nothing
  }

  @Override
  public void onFinished(Job job)
  {
    // do nothing
  }

  @Override
  public void onFailed(Job job)
  {
    // do nothing
  }

  @Override
  public void onProgress(Job job, Task task)
  {
    // Records the task as in flight so close can clean it up; onProgressDone removes it again.
    synchronized (resultLock)
    {
      activeJobs.add(task);
    }
  }

  @Override
  public void onProgressDone(Job job, Task task)
  {
    synchronized (resultLock)
    {
      activeJobs.remove(task);
    }
    // Collects the task's report row when it has one. The completion count and activity time are
    // updated even when no row is produced.
    if (task instanceof UploadOperation)
    {
      String[] result = ((UploadOperation)task).getReportRows();
      if (result != null)
        results.add(result);
    }
    else if (task instanceof RetryingUploadTask)
    {
      String[] values = ((RetryingUploadTask)task).getReportRows();
      if (values != null)
        results.add(values);
    }
    long tick = System.currentTimeMillis();
    completedCount.incrementAndGet();
    lastActivityTime.set(tick);
  }

  @Override
  public void onChunkError(Job job, Task task, Exception ex)
  {
    // Only the latest error is kept; fetchRequestStage and fetchStage throw it after waiting.
    exception = ex;
  }

  @Override
  public void logWarning(String message)
  {
    session.log(5, LogLevel.DEBUG, message);
  }

  private void waitForCompletion()
    throws Exception
  {
    try
    {
      // Starts the timeout clock only if no task has finished yet, so a later call keeps the
      // previous last-activity time.
      if (lastActivityTime.get() == 0)
      {
        lastActivityTime.set(System.currentTimeMillis());
      }
      boolean timeouted = false;
      // The Timeout setting is in seconds, default 120, and is converted to milliseconds. The
      // allowed idle time is that value times the count from RetryConfig; for example, 120 s with
      // 4 gives 480000 ms since the last completion. A value of 0 or less disables the check.
      long timeout = session.getInt("Timeout", 120) * 1000;
      int retryTimes = RetryConfig.resolveThreadCount(session);
      while (true)
      {
        synchronized (cancelLock)
        {
          // Waits up to 20 ms between checks.
          cancelLock.wait(20);
        }
        // check the timeout
        long timestamp = lastActivityTime.get() + timeout * retryTimes;
        if (timeout > 0 && timestamp < System.currentTimeMillis())
        {
          timeouted = true;
          break;
        }
        // Timeout is tested before completion, so a batch whose last task finishes after the
        // deadline is still reported as timed out.
        if (completedCount.get() >= pendingCount)
          break;
        if (cancelled)
          break;
      }
      // if timeout
      if (timeouted)
      {
        if (session.getLogger() != null)
        {
          if (session.getLogLevel() >= 2
            && session.getLogger() != null)
            session.getLogger().log(
              2,
              LogLevel.ERROR,
              "[StageOperation] "
                + MessageFormatter.format("The stage operation to '{0}' is timeout.",
                  stageConfig.location));
        }
        throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder().message(
          "The stage operation to '{0}' is timeout.", new Object[]{stageConfig.location}).build());
      }
    }
    catch (InterruptedException e)
    {
      LogUtil.logException(e);
      if (session.getLogger() != null)
        session.getLogger().log(1, LogLevel.WARNING,
          "Warning: The ThreadPoolJobExecutor was interrupted");
      // Restores the interrupt flag before rethrowing, so callers can still see the interruption.
      Thread.currentThread().interrupt();
      throw e;
    }
    finally
    {
      // The scheduler is shut down on every exit, whether the wait completed, timed out or was
      // interrupted.
      jobExecutor.shutdown();
    }
  }

  private UploadOperation newByteUploadTask(boolean overwrite, String remotePath, byte[] bytes)
    throws Exception
  {
    UploadOperation operation = null;
    // Storage type 2 maps to S3, 1 to Azure and 3 to GCS, and any other value raises an error; the
    // other two factories below use the same mapping.
    if (stageConfig.storageType == 2)
      operation = new S3UploadOperation(overwrite, remotePath, bytes, stageConfig, session);
    else if (stageConfig.storageType == 1)
      operation = new AzureUploadOperation(overwrite, remotePath, bytes, stageConfig, session);
    else if (stageConfig.storageType == 3)
      operation = new GcsUploadOperation(overwrite, remotePath, bytes, stageConfig, session);
    else
      throw ErrorFactory.create(new MessageBuilder("Unknown CLOUD to upload."));
    return operation;
  }

  private UploadOperation newStreamUploadTask(boolean overwrite, String remotePath,
    InputStream stream)
    throws Exception
  {
    UploadOperation operation = null;
    if (stageConfig.storageType == 2)
      operation = new S3UploadOperation(overwrite, remotePath, stream, stageConfig, session);
    else if (stageConfig.storageType == 1)
      operation = new AzureUploadOperation(overwrite, remotePath, stream, stageConfig, session);
    else if (stageConfig.storageType == 3)
      operation = new GcsUploadOperation(overwrite, remotePath, stream, stageConfig, session);
    else
      throw ErrorFactory.create(new MessageBuilder("Unknown CLOUD to upload."));
    return operation;
  }

  private RetryingUploadTask newRemoteTask(int cloudType, int remoteIndex, String localDir)
    throws Exception
  {
    RetryingUploadTask task;
    if (cloudType == 1)
      task = new AzureDownloadJob(remoteIndex, localDir, stageConfig, session);
    else if (cloudType == 2)
      task = new S3DownloadJob(remoteIndex, localDir, stageConfig, session);
    else if (cloudType == 3)
      task = new GcsDownloadJob(remoteIndex, localDir, stageConfig, session);
    else
      throw ErrorFactory.create(new MessageBuilder("Unknown CLOUD to upload."));
    return task;
  }
}
