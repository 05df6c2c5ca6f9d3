/*
 * Downloads one result chunk over HTTP into a ChunkBuffer, retrying until the buffer holds exactly
 * chunk.size bytes, the chunk stops being active, or the retry budget is spent. download() drives
 * the loop. Each attempt builds a fresh HttpClient in createClient() and runs a ChunkDownloadTask
 * with this object as its listener. During that run, onBlockStart, onDataBlock and onBlockEnd
 * reset and fill the shared buffer and, when configured, copy the body into an .arrow file. A
 * complete buffer is published on the Chunk under its monitor by setting chunk.data and
 * chunk.state to 2.
 */
package DradaTix;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;

class ChunkDownloader implements DownloadListener {
    private ChunkBuffer buffer;
    private DownloadContext context;
    private Chunk chunk;
    private RequestConfig request;
    /**
     * Added to every client built for an attempt.
     */
    private Hashtable<String, String> headers;
    /**
     * Open only between onBlockStart and onBlockEnd of a response body, and only when
     * arrowFilePath is set and the file could be opened.
     */
    private OutputStream fileOutput = null;
    /**
     * Set only in the constructor; while it stays null, no file copy is made.
     */
    private String arrowFilePath = null;

    public ChunkDownloader(String queryId, ChunkBuffer buffer, Chunk chunk,
            Hashtable<String, String> headers, RequestConfig request) {
        this.chunk = chunk;
        this.context = context;
        this.headers = headers;
        this.request = request;
        final String saveDirectory = request.getProperty("SaveArrowChunks");
        final boolean debugArrow = request.hasFlag(1024);

        // The copy is enabled only when SaveArrowChunks is non-empty and request flag 1024 is set;
        // for queryId q1 and chunk index 3 the file is q1-3.arrow inside that directory.
        if (!StringUtils.isNullOrEmpty(saveDirectory) && debugArrow) {
            arrowFilePath = StringUtils.combinePath(saveDirectory, queryId + "-" + chunk.index + ".arrow");
        }
        this.buffer = buffer;
    }

    /**
     * downloadRetries counts attempts starting at 1. A body that arrives short is retried without
     * an exception until downloadRetries reaches maxRetryCount. A failing attempt is retried only
     * if ErrorFactory classes it as a timeout or can turn it into a retryable error; otherwise the
     * original exception is rethrown at once.
     */
    public void download() throws Exception {
        FunctionException lastStoredException = null;
        int downloadRetries = 0;
        int maxRetryCount = RetryConfig.getRetryCount(request);
        int retryWaitTime = RetryConfig.getRetryInterval(request);
        boolean isChunkNotReady = true;

        while (isChunkNotReady && chunk.isActive()) {
            try {
                downloadRetries++;
                downloadOnce();
                // The completeness check and the setting of data and state happen under the
                // chunk's monitor, so other code locking the chunk sees both change together.
                synchronized (chunk) {
                    if (isChunkComplete()) {
                        chunk.data = getBuffer();
                        chunk.state = 2;
                        isChunkNotReady = false;
                    } else if (downloadRetries >= maxRetryCount) {
                        // A still-short body on the last allowed attempt raises an error that
                        // carries the chunk index, the expected and received byte counts and the
                        // attempt count.
                        throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder()
                                .format("Chunk#{0} was not downloaded complete. Chunk Size: {1} bytes - Downloaded: {2} bytes. Retried counts: {3}.",
                                        chunk.index, chunk.size, buffer.size(), downloadRetries)
                                .build());
                    }
                }
            } catch (FunctionException e) {
                FunctionException sqlException = null;
                final boolean isDownloadTimedOut = ErrorFactory.isTimeoutError(e);

                if (isDownloadTimedOut) {
                    sqlException = e;
                } else {
                    sqlException = ErrorFactory.toRetryableError(e);

                }
                if (sqlException == null) {
                    throw e;
                } else if (downloadRetries > maxRetryCount) {
                    lastStoredException = sqlException;

                    break;
                }
                // A delay carried by the error replaces the configured interval for this wait and
                // all later ones.
                if (ErrorFactory.getRetryDelay(sqlException) > 0) {
                    retryWaitTime = ErrorFactory.getRetryDelay(sqlException);
                }

                if (request.getLogger() != null) {
                    request.getLogger().log(1, LogLevel.CHUNK_ERROR,
                            MessageFormatter.format("Retrying the request attempt number [{0}] after finding error: {1}", downloadRetries,
                                    StringUtils.getErrorMessage(sqlException)));
                }
                // On interrupt the thread's flag is restored and the loop ends without a stored
                // error, so the chunk is marked state 3 below.
                try {
                    Thread.sleep(retryWaitTime);
                } catch (InterruptedException ie) {
                    LogUtil.logException(ie);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        // the chunk is no longer active
        if (isChunkNotReady && lastStoredException == null) {
            // Reached when the chunk went inactive before completing or when the wait was
            // interrupted.
            chunk.state = 3;
        }
        // Other errors thrown inside the loop have already propagated; this rethrows the last
        // retryable failure once retries are exhausted.
        if (lastStoredException != null) {
            throw lastStoredException;
        }

    }

    public ChunkBuffer getBuffer() {
        return buffer;
    }

    private boolean isChunkComplete() {
        final ChunkBuffer chunkBuffer = getBuffer();

        // Only an exact byte match counts; a size mismatch in either direction is logged and leads
        // to a retry.
        if (chunkBuffer.size() != chunk.size) {
            if (request.getLogger() != null) {
                request.getLogger().log(1, LogLevel.CHUNK_ERROR,
                        "Chunk #" + chunk.index + " was not downloaded complete. Chunk Size: " + chunk.size + " bytes - Downloaded: "
                                + chunkBuffer.size() + " bytes. Retrying.");
            }

            return false;
        }

        return true;
    }

    /**
     * A new client is built for every attempt, each time configured from request and carrying
     * chunk.url and all headers.
     */
    private HttpClient createClient() throws Exception {
        final HttpClient2 client2 = HttpClientFactory.create();
        ConfigReader.configure(client2, request);
        if (!StringUtils.isNullOrEmpty(request.getProperty("UseVirtualHosting"))) {
            client2.set("UseVirtualHosting", request.getProperty("UseVirtualHosting"));
        }
        // Timeout falls back to 60 through the default passed to StringUtils.toInt.
        final int timeoutValue = StringUtils.toInt(request.getProperty("Timeout"), 60);

        // A zero timeout, or either retry-on-timeout property, sets the client's platformerrors
        // option to Timeout.
        if (timeoutValue == 0 || StringUtils.toBoolean(request.getProperty("RetryOnS3Timeout"), false) || StringUtils.toBoolean(request.getProperty("RetryOnChunkTimeout"), false)) {
            client2.set("platformerrors", "Timeout");
        }
        final HttpClient client = new HttpClient(client2, request.getLogger());

        client.setCompression("none");
        client.setUrl(chunk.url);
        client.setBufferSize(((Integer) request.getSetting(ConfigKey.HttpInBufferSize)).intValue());

        // also accept status 500 so that it can be handled by the retry logic
        int[] valid = new int[client.getAcceptedStatusCodes().length + 1];

        // Copies the client's accepted status codes and then appends 500; accepted codes {200,
        // 206} become {200, 206, 500}.
        for (int i = 0; i < client.getAcceptedStatusCodes().length; i++) {
            valid[i] = client.getAcceptedStatusCodes()[i];
        }
        valid[valid.length - 1] = 500;
        client.setAcceptedStatusCodes(valid);

        // Hashtable key order is unspecified, so headers may be added in any order.
        final Enumeration enu = headers.keys();

        while (enu.hasMoreElements()) {
            String s = (String) enu.nextElement();

            client.addHeader(s, headers.get(s));
        }

        return client;
    }

    /**
     * Runs one attempt synchronously through task.execute(); the listener callbacks fill the
     * buffer during that call, and the finally block closes the task whether or not execute()
     * throws.
     */
    private void downloadOnce() throws Exception {
        final HttpClient client = createClient();
        ChunkDownloadTask task = new ChunkDownloadTask(client);

        try {
            task.setListener(this);
            request.log(2, LogLevel.CHUNK_INFO, "Start to download Chunk#{0}", new Object[]{chunk.index});

            final long stTime = System.currentTimeMillis();

            task.execute();
            // Throughput is based on the expected chunk.size, not on the bytes received: 2048000
            // bytes in 2 s gives 2000.00 KB and 1000.00 KB/S.
            if (request.getLogger() != null && request.getLogLevel() >= 2) {
                final double totalSize = (double) chunk.size / 1024.0;
                double timeSpend = (double) (System.currentTimeMillis() - stTime) / 1000.0;
                double speed = totalSize / timeSpend;
                StringBuilder sb = new StringBuilder();
                final DecimalFormat df = new DecimalFormat("#.00");

                sb.append("Download Chunk#").append(chunk.index).append(" ").append(df.format(speed)).append("(KB/S)").append(" total: ").append(
                        df.format(totalSize)).append("(KB), RowCount ").append(chunk.rowCount).append(".");

                request.getLogger().log(2, LogLevel.Resolver.forConnection(request.getConnectionId()), sb.toString());
            }
        } finally {
            task.close();
        }
    }

    @Override
    public void onStatusCode(int statusCode, String statusText) {
    }

    @Override
    public void onHostStatus(String host, int port, String message) {
    }

    @Override
    public void onWarning(int iWarningCode, String sWarnigMessage) {
    }

    @Override
    public void onError(int iErrorCode, String sErrorMessage) {
        // Only logs the code and text at level 2; it changes neither the buffer nor the retry
        // state.
        if (request.getLogger() != null) {
            StringBuilder sb = new StringBuilder();

            sb.append("Connection error: ").append(iErrorCode).append(
                    "description: ").append(sErrorMessage);
            request.getLogger().log(2, LogLevel.Resolver.forConnection(request.getConnectionId()), sb.toString());
        }
    }

    @Override
    public void onProperty(String name, String message) {
    }

    @Override
    public void onFlags(String flags, boolean[] set) {
    }

    @Override
    public void onRequest(String method, String url, String referrer, String agent,
            String host, boolean handshaked) {
    }

    @Override
    public void onRawRequest(byte[] rawRequest, String requestMethod, String path,
            String query, boolean[] flags) {
    }

    @Override
    public void onMessage(String reason) {
    }

    // block type 1 is the response body
    @Override
    public void onBlockStart(int blockType) {
        // Setting the buffer size to 0 at each body start discards bytes from an earlier attempt,
        // so a retry does not append to partial data.
        if (blockType == 1) {
            buffer.setSize(0);
            // If opening the file throws an IOException, fileOutput stays null; the body is still
            // buffered but not copied.
            if (!StringUtils.isNullOrEmpty(arrowFilePath)) {
                try {
                    fileOutput = new FileOutputStream(arrowFilePath);
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public void onBlockEnd(int blockType) {
        // Closes the file stream and clears it, so the next body opens a new file.
        if (blockType == 1 && fileOutput != null) {
            try {
                fileOutput.close();
            } catch (IOException e) {
            }
            fileOutput = null;
        }
    }

    @Override
    public void onResponseStatus(String name, int status, String message) {
    }

    @Override
    public void onDataBlock(int blockType, byte[] data, int offset, int length) {
        // Only body bytes are stored. Any exception from the buffer or file write is dropped, and
        // a short buffer is then caught by the size check in download().
        if (blockType == 1) {
            try {
                buffer.write(data, offset, length);
                if (fileOutput != null) {
                    fileOutput.write(data, offset, length);
                }
            } catch (Exception e) {
            }
        }
    }
}
