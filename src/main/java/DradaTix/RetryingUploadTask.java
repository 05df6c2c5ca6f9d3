/*
 * Base for upload tasks that send a request and retry on failure. execute builds one client
 * through buildRequest, which applies session settings and per-stage key headers, then calls the
 * subclass's sendRequest until it succeeds, pausing between attempts and retrying retryable errors
 * until the configured count is used up. Subclasses supply sendRequest, finish and getJobName and
 * use the protected fields for the stage index, stage info, local directory, session and logger. A
 * ChunkDownloadTask observer can be attached and detached.
 */
package DradaTix;

abstract class RetryingUploadTask
    implements Task, RequestListener
{

    protected RetryingUploadTask(int index, String localDir, StageInfo uploadInfo, RequestConfig session)
    {
        this.localDir = localDir;
        config = uploadInfo;
        stageIndex = index;
        this.session = session;
        // The logger is read from the session here, so the session must be non-null at
        // construction.
        logger = session.getLogger();
    }

    @Override
    public void execute(Job job)
        throws Exception
    {
        int attemptCount = 0;
        FunctionException finalError = null;
        // Retry count and wait come from session settings; the wait can later be replaced by a
        // delay carried on an error.
        int maxRetries = RetryConfig.getRetryCount(session);
        int retryWaitMillis = RetryConfig.getRetryInterval(session);
        
        // The client is built once before the loop and reused for every attempt.
        HttpClient2 httpClient = buildRequest();
        for (;;)
        {
            try
            {
                // Counts attempts made, including the first, and feeds both the retry limit check
                // and the log message.
                attemptCount++;
                sendRequest(httpClient);
                break; // Successful sent
            }
            catch (FunctionException ex)
            {
                FunctionException re = null;
                // An error is retried when it is already retryable or when ErrorFactory converts
                // it into a retryable one; a null conversion means no retry.
                if (ErrorFactory.isRetryable(ex))
                {
                    re = ex;
                }
                else
                {
                    re = ErrorFactory.toRetryableError(ex);
                }

                // Example with maxRetries 3: failures of attempts 1 to 3 lead to a retry, and the
                // failure of attempt 4 is final, so the request is sent at most maxRetries plus
                // one times.
                if (re != null)
                {
                    // Retry if not reached to the maximum number, 
                    if (attemptCount <= maxRetries)
                    {
                        // We need to back-off before we retry
                        if (ErrorFactory.getRetryDelay(re) > 0)
                        {
                            // A positive delay reported by the error replaces the wait for this
                            // and all later retries, since retryWaitMillis is not reset
                            // afterwards.
                            retryWaitMillis = ErrorFactory.getRetryDelay(re);
                        }

                        // Logs only when a logger is present and the log level is 2 or higher.
                        if ((session.getLogger() != null) &&
                            (session.getLogLevel() >= 2))
                        {                       
                            session.getLogger().log(2, LogLevel.UPLOAD, 
                                "[Uploader] " + 
                                  MessageFormatter.format("Retrying the request attempt number [{0}] after " + 
                                                           "finding error: {1}", 
                                                           attemptCount, 
                                                           StringUtils.getErrorMessage(re)));
                        }

                        try
                        {
                            // continue skips the finalError check and starts the next attempt.
                            Thread.sleep(retryWaitMillis);
                            continue;
                        }
                        catch (InterruptedException e)
                        {
                            LogUtil.logInterrupted(e);
                            // The interrupt flag is restored before the retryable error is
                            // rethrown, so code further up can still see the interruption.
                            Thread.currentThread().interrupt();
                            throw re;
                        }
                    }
                    else
                    {
                        finalError = re;
                    }
                }
                else
                {
                    // Errors that are not retried are rethrown as they were raised.
                    finalError = ex;
                }
            }

            // The loop ends only by break after a successful send or by a throw here or above.
            if (finalError != null)
            {
                throw finalError;
            }
        }
    }

    protected HttpClient2 buildRequest()
        throws Exception
    {
        HttpClient2 httpClient = HttpClientFactory.create();
        ConfigReader.configure(httpClient, session);

        // Pass the query stage keys as extra headers
        if ((config != null) &&
            (config.encryptionMaterials != null))
        {
            // encryptionMaterials must have an entry at stageIndex; each key present in that map
            // adds its own header, and absent keys add none.
            if (config.encryptionMaterials[stageIndex].containsKey("smkId"))
            {
                httpClient.addHeader("_querystagesmkid",
                                          config.encryptionMaterials[stageIndex].get("smkId"));
            }

            if (config.encryptionMaterials[stageIndex].containsKey("queryId"))
            {
                httpClient.addHeader("_querystagequeryid",
                                          config.encryptionMaterials[stageIndex].get("queryId"));
            }

            if (config.encryptionMaterials[stageIndex].containsKey("queryStageMasterKey"))
            {
                httpClient.addHeader("_querytagemasterkey",
                                          config.encryptionMaterials[stageIndex].get("queryStageMasterKey"));
            }
        }

        return httpClient;
    }

    public String[] getReportRows()
    {
        return reportRows;
    }

    @Override
    public void attach(ChunkDownloadTask observer)
    {
        this.observer = observer;
    }

    @Override
    public void detach()
    {
        observer = null;
    }

    protected abstract void sendRequest(HttpClient2 httpclient)
        throws Exception;

    public abstract void finish();

    public abstract String getJobName();

    /**
     * Index into config.encryptionMaterials selecting the key headers for this task's stage.
     */
    protected int stageIndex;
    protected StageInfo config;
    protected String localDir;
    protected RequestConfig session;
    protected String reportRows[];
    protected SessionLogger logger;
    /**
     * Set by attach and cleared to null by detach.
     */
    protected ChunkDownloadTask observer;
}
