package DradaTix;

abstract class RetryingUploadTask
    implements UploadTask, ObservableTask
{

    protected RetryingUploadTask(int index, String sql, StageInfo uploadInfo, ConnectionProperties session)
    {
        query = sql;
        config = uploadInfo;
        stageIndex = index;
        this.session = session;
        sessionContext = session.getLogger();
    }

    @Override
    public void execute(CancelSignal cancelReason)
        throws Exception
    {
        int attemptCount = 0;
        FunctionException finalError = null;
        int maxRetries = RetryConfig.getMaxRetries(session);
        int retryWaitMillis = RetryConfig.getRetryWaitMillis(session);
        
        HttpClient2 httpClient = buildRequest();
        for (;;)
        {
            try
            {
                attemptCount++;
                sendRequest(httpClient);
                break; // Successful sent
            }
            catch (FunctionException ex)
            {
                FunctionException re = null;
                if (ErrorFactory.isRetryable((Exception) ex))
                {
                    re = ex;
                }
                else
                {
                    re = ErrorFactory.toRetryable((Exception) ex);
                }

                if (re != null)
                {
                    // Retry if not reached to the maximum number, 
                    if (attemptCount <= maxRetries)
                    {
                        // We need to back-off before we retry
                        if (ErrorFactory.getRetryAfter(re) > 0)
                        {
                            retryWaitMillis = ErrorFactory.getRetryAfter(re);
                        }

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
                            Thread.sleep(retryWaitMillis);
                            continue;
                        }
                        catch (InterruptedException e)
                        {
                            LogUtil.log(e);
                            continue;
                        }
                    }
                    else
                    {
                        finalError = re;
                    }
                }
                else
                {
                    finalError = ex;
                }
            }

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
        ConfigReader.applyConnectionSettings(httpClient, session);

        // Pass the query stage keys as extra headers
        if ((config != null) &&
            (config.properties != null))
        {
            if (config.properties[stageIndex].containsKey("smkId"))
            {
                httpClient.addHeader("_querystagesmkid",
                                          config.properties[stageIndex].get("smkId"));
            }

            if (config.properties[stageIndex].containsKey("queryId"))
            {
                httpClient.addHeader("_querystagequeryid",
                                          config.properties[stageIndex].get("queryId"));
            }

            if (config.properties[stageIndex].containsKey("queryStageMasterKey"))
            {
                httpClient.addHeader("_querytagemasterkey",
                                          config.properties[stageIndex].get("queryStageMasterKey"));
            }
        }

        return httpClient;
    }

    public String[] getColumnNames()
    {
        return columnNames;
    }

    @Override
    public void setObserver(ChunkDownloadTask observer)
    {
        this.observer = observer;
    }

    @Override
    public void clearObserver()
    {
        observer = null;
    }

    protected abstract void sendRequest(HttpClient2 httpclient)
        throws Exception;

    public abstract void finish();

    protected int stageIndex;
    protected StageInfo config;
    protected String query;
    protected ConnectionProperties session;
    protected String columnNames[];
    protected SessionLogger sessionContext;
    protected ChunkDownloadTask observer;
}
