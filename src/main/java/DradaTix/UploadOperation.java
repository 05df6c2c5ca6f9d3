/*
 * Base for a single upload task whose transfer is done by the subclass's run. execute builds one
 * HTTP client, calls run with retries, and afterwards fills a report row when initReport was
 * called. The constructor chooses whether the data comes from a byte array or a stream, and only
 * the byte-array form is retried. Setters fill protected fields, several of which feed the report.
 * attach and detach track a ChunkDownloadTask that cleanup can cancel.
 */
package DradaTix;

import java.io.IOException;
import java.io.InputStream;

abstract class UploadOperation implements Task, RequestListener {
    protected byte[] data;
    protected InputStream stream;
    protected StageInfo stageInfo;
    protected RequestConfig config;
    protected String sourcePath;
    protected boolean overwrite;
    protected String encryptionType;
    protected String checksum;
    protected String md5Digest;
    protected String encryptKey;
    protected String encryptIv;
    protected String[] reportRows;
    protected boolean skipped;
    protected long sourceSize;
    protected long targetSize;
    protected String targetSuffix;
    protected String sourceCompression;
    protected String targetCompression;
    protected SessionLogger logger;
    protected ChunkDownloadTask downloadTask;
    private boolean fromBytes;

    public UploadOperation(boolean overwrite, String sourcePath, byte[] data, StageInfo stageInfo, RequestConfig config) {
        this.data = data;
        this.overwrite = overwrite;
        this.stageInfo = stageInfo;
        this.sourcePath = sourcePath;
        this.config = config;
        // The logger is taken only when a Logfile setting is present, so logger may stay null.
        if (!StringUtils.isBlank(config.get("Logfile"))) {
            this.logger = config.getLogger();
        }
        this.fromBytes = true;
    }

    public UploadOperation(boolean overwrite, String sourcePath, InputStream stream, StageInfo stageInfo, RequestConfig config) {
        this.stream = stream;
        this.overwrite = overwrite;
        this.stageInfo = stageInfo;
        this.sourcePath = sourcePath;
        this.config = config;
        if (!StringUtils.isBlank(config.get("Logfile"))) {
            this.logger = config.getLogger();
        }
        this.fromBytes = false;
    }

    @Override
    public void execute(Job context) throws Exception {
        int attempts = 0;
        FunctionException lastError = null;
        int maxRetries = RetryConfig.getRetryCount(config);
        int delay = RetryConfig.getRetryInterval(config);
        // The client is built once, so every attempt reuses the same configured client.
        HttpClient2 httpClient = buildRequest();
        while (true) {
            try {
                attempts++;
                run(httpClient);
            } catch (FunctionException ex) {
                FunctionException e = null;
                if (ErrorFactory.isRetryable(ex)) {
                    e = ex;
                } else {
                    // A non-retryable error may still map to a retryable one; a null result means
                    // it cannot be retried, and the original is thrown.
                    e = ErrorFactory.toRetryableError(ex);
                }
                if (e == null) {
                    throw ex;
                }
                // only uploads from a byte array are retried
                if (!fromBytes) {
                    // readBytes drains the stream with readAllBytes, so a second attempt could not
                    // resend it; the caller is told to rerun the statement instead.
                    throw ErrorFactory.wrap(ex, new MessageBuilder.SqlErrorInfoBuilder().message("Please retry the statement. Error: {0}", StringUtils.getErrorMessage(e)).build());
                }
                // Example with a retry count of 3: attempts 1 to 3 fail and sleep, attempt 4 fails
                // with attempts 4 > 3, so run is called at most four times before the error is
                // thrown.
                if (attempts <= maxRetries) {
                    // A delay carried by the error replaces the configured interval and stays in
                    // effect for later retries.
                    if (ErrorFactory.getRetryDelay(e) > 0) {
                        delay = ErrorFactory.getRetryDelay(e);
                    }
                    if (this.config.getLogger() != null && this.config.getLogLevel() >= 2) {
                        this.config.getLogger().log(2, LogLevel.INFO, "[Uploader] " + MessageFormatter.format("Retrying the request attempt number [{0}] after finding error: {1}", Integer.valueOf(attempts), StringUtils.getErrorMessage(e)));
                    }
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException ie) {
                        LogUtil.logException(ie);
                        // The interrupt flag is restored before the retryable error is rethrown,
                        // so callers can still see the interruption.
                        Thread.currentThread().interrupt();
                        throw e;
                    }
                    continue;
                }
                lastError = e;
            }
            if (lastError != null) {
                throw lastError;
            }
            // Reached only after run succeeded; the report is filled only if initReport created
            // reportRows.
            if (this.reportRows != null) {
                String target = this.sourcePath;
                if (!StringUtils.isBlank(this.targetSuffix)) {
                    target = target + this.targetSuffix;
                }
                setByName("Source", this.sourcePath, StageHandler.stageColumns, this.reportRows);
                setByName("SourceSize", StringUtils.valueOf(this.sourceSize), StageHandler.stageColumns, this.reportRows);
                setByName("Target", target, StageHandler.stageColumns, this.reportRows);
                setByName("SourceCompression", this.sourceCompression, StageHandler.stageColumns, this.reportRows);
                setByName("TargetCompression", this.targetCompression, StageHandler.stageColumns, this.reportRows);
                // A skipped upload reports target size 0 and an already-exists message instead of
                // the measured size.
                if (this.skipped) {
                    setByName("Status", "Skipped", StageHandler.stageColumns, this.reportRows);
                    setByName("TargetSize", "0", StageHandler.stageColumns, this.reportRows);
                    setByName("Message", MessageFormatter.format("File with same destination name and checksum already exists: {0}", new String[]{target}), StageHandler.stageColumns, this.reportRows);
                } else {
                    setByName("Status", "Uploaded", StageHandler.stageColumns, this.reportRows);
                    setByName("TargetSize", StringUtils.valueOf(this.targetSize), StageHandler.stageColumns, this.reportRows);
                }
                // The Encryption column is written only for client-side encryption; otherwise it
                // stays null as initReport left it.
                if (this.stageInfo.clientSideEncrypted) {
                    setByName("Encryption", "Encrypted", StageHandler.stageColumns, this.reportRows);
                }
            }
            return;
        }
    }

    protected HttpClient2 buildRequest() throws Exception {
        HttpClient2 client = HttpClientFactory.create();
        ConfigReader.configure(client, this.config);
        // Only the first encryption-materials map is read, and each of the three keys is copied to
        // its request parameter only when present.
        if (this.stageInfo != null && this.stageInfo.encryptionMaterials != null && this.stageInfo.encryptionMaterials[0] != null) {
            if (this.stageInfo.encryptionMaterials[0].containsKey("smkId")) {
                client.setParameter("_querystagesmkid", this.stageInfo.encryptionMaterials[0].get("smkId"));
            }
            if (this.stageInfo.encryptionMaterials[0].containsKey("queryId")) {
                client.setParameter("_querystagequeryid", this.stageInfo.encryptionMaterials[0].get("queryId"));
            }
            if (this.stageInfo.encryptionMaterials[0].containsKey("queryStageMasterKey")) {
                client.setParameter("_querytagemasterkey", this.stageInfo.encryptionMaterials[0].get("queryStageMasterKey"));
            }
        }
        return client;
    }

    public void initReport() {
        // The array is sized to the stage columns so setByName can index it by column position.
        this.reportRows = new String[StageHandler.stageColumns.length];
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void setSourceSize(long sourceSize) {
        this.sourceSize = sourceSize;
    }

    public void setSourceCompression(String sourceCompression) {
        this.sourceCompression = sourceCompression;
    }

    public void setTargetCompression(String targetCompression) {
        this.targetCompression = targetCompression;
    }

    public void setTargetSuffix(String targetSuffix) {
        this.targetSuffix = targetSuffix;
    }

    public void setEncryptionType(String type) {
        this.encryptionType = type;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setMd5Digest(String md5Digest) {
        this.md5Digest = md5Digest;
    }

    public void setEncryptKey(String key) {
        this.encryptKey = key;
    }

    public void setEncryptIv(String iv) {
        this.encryptIv = iv;
    }

    public String[] getReportRows() {
        return this.reportRows;
    }

    @Override
    public void attach(ChunkDownloadTask task) {
        // Recorded so cleanup can cancel it; detach clears it, after which cleanup does nothing.
        this.downloadTask = task;
    }

    @Override
    public void detach() {
        this.downloadTask = null;
    }

    /**
     * Looks name up in names and writes str at the same index of fields; an unknown name writes
     * nothing.
     */
    protected static void setByName(String name, String str, String[] names, String[] fields) {
        int i = StringUtils.indexOf(names, name);
        if (i >= 0) {
            fields[i] = str;
        }
    }

    /** Cancels the request under way, if any. */
    public void cleanup() {
        if (downloadTask != null)
            downloadTask.cancel();
    }

    /** The name the file is stored under: the source path with the target suffix, if any. */
    protected String targetName() {
        return StringUtils.isBlank(targetSuffix) ? sourcePath : sourcePath + targetSuffix;
    }

    /** The bytes to upload (the stream read whole); their count is the target size. */
    protected byte[] readBytes() throws IOException {
        // data wins whenever it is non-null, so the stream is touched only when no array was
        // given.
        byte[] bytes = data != null ? data : stream.readAllBytes();
        targetSize = bytes.length;
        return bytes;
    }

    protected abstract void run(HttpClient2 httpClient2) throws Exception;
}
