package DradaTix;

import java.util.ArrayList;
import java.util.UUID;

class MultiQueryResultSet extends AbstractChunkedResult implements TaskListener, ResultSet2
{
    //Unfetched queries
    private ArrayList<StatusCode> pendingQueries = new ArrayList<StatusCode>();
    
    private AbstractChunkedResult currentResult;
    
    public MultiQueryResultSet(String resultIds, String resultTypes, String rowTypes, JsonReader response,
            boolean heterogeneousRowTypes, String queryId, int numberOfBinds,
            ConnectionProperties properties, SessionSettings session) throws Exception
    {
        super(rowTypes, response, heterogeneousRowTypes, queryId, numberOfBinds, properties, session);
        String[] pendingQueryNames = StringUtils.split(resultIds, false, ",");
        String[] pendingQueryTypes = StringUtils.split(resultTypes, false, ",");
        for (int i = 0; i < pendingQueryNames.length; i++)
        {
            if (i < pendingQueryTypes.length)
            {
                pendingQueries.add(new StatusCode(pendingQueryNames[i], pendingQueryTypes[i]));
            }
            else
            {
                //A missing result type defaults to "0"
                pendingQueries.add(new StatusCode(pendingQueryNames[i], "0"));
            }
        }
        clearChunkState();
    }
    
    @Override
    public boolean clearChunkState() throws Exception
    {
        StatusCode name = pendingQueries.get(0);
        pendingQueries.remove(0);
        currentResult = fetchResult(name, session);
        if (currentResult == null)
        {
            return false;
        }
        return true;
    }
    
    @Override
    public boolean isBuffered()
    {
        return false;
    }
    
    
    @Override
    public boolean isChunkReady() throws Exception
    {
        return currentResult.isChunkReady();
    }

    @Override
    public boolean isLastChunk() throws Exception
    {
        if (currentResult != null && currentResult.isLastChunk())
        {
            return true;
        }
        return false;
    }
    
    @Override
    public boolean isNullAt(int nCol) throws Exception
    {
        return currentResult.isNullAt(nCol);
    }

    @Override
    public void moveNextRow() throws Exception
    {
        pendingQueries.clear();
        if (currentResult != null)
        {
            currentResult.moveNextRow();
        }
        if (response != null)
        {
            response.close();
        }
        
    }

    @Override
    public ColumnMetadata[] getMetaData() throws Exception
    {
        return currentResult.getMetaData();
    }

    @Override
    public Object getObject(int columnIndex) throws Exception
    {
        return currentResult.getObject(columnIndex);
    }

    @Override
    public Object getValueAt(int nRow, int nCol) throws Exception
    {
        return currentResult.getValueAt(nRow, nCol);
    }


    @Override
    public int getRowCount()
    {
        return currentResult.getRowCount();
    }

    @Override
    public int getColumnCount() throws Exception
    {
        return currentResult.getColumnCount();
    }
    
    @Override
    public void onSessionUpdate(SessionEvent session)
    {
    }

    @Override
    public void onStarted(Worker value)
    {
        //A result set does not have a thread
    }

    @Override
    public void onFinished(Worker value)
    {
    }

    @Override
    public void onFailed(Worker value)
    {
    }
    
    @Override
    public void onProgress(Worker value, ProgressStats stats)
    {
        //No thread runs this ResultSet
    }

    @Override
    public void onProgressDone(Worker value, ProgressStats stats)
    {
    }

    private AbstractChunkedResult fetchResult(StatusCode rtp,
            ConnectionProperties properties) throws Exception
    {
        String requestId = UUID.randomUUID().toString();
        StringBuilder queryBuilder = new StringBuilder();
        String queryUrl = properties.getString("url");
        if (queryUrl.charAt(queryUrl.length() - 1) != '/')
        {
            queryUrl += "/";
        }
        queryBuilder.append(queryUrl).append("queries/").append(rtp.getName())
                .append("/result?");
        queryBuilder.append("requestId=").append(requestId);
        String rawResult =
                QueryExecutor.getRequest(queryBuilder.toString(), properties, context);
        Exception serverException = QueryExecutor.getServerException(rawResult);
        if (serverException != null)
        {
            throw serverException;
        }
        response.reset();
        response.setOptions("StringProcessingOptions=3");
        response.setInput(rawResult);
        response.setStrict(true);
        response.parse();
        
        boolean heterogeneousRowTypes = context.isHeterogeneousRowTypes();
        boolean globalAvailable = properties.getBoolean("DowncastNumbers", true);
        int maxThreads = properties.getInt("MaxThreads", 5);
        ColumnMetadata[] rowTypes =
            QueryExecutor.parseRowTypes(
                response, heterogeneousRowTypes,
                globalAvailable);
        
        response.select("$.data.queryResultFormat");
        String format = response.getValue();
        response.select("$.data.queryId");
        String queryId = response.getValue();
        
        if (StringUtils.equalsIgnoreCase(format, "json"))
        {
            return new CopyResult(requestId, response, rowTypes, heterogeneousRowTypes, queryId,
                    maxThreads, properties, context);
        }
        
        else if (StringUtils.equalsIgnoreCase(format, "arrow"))
        {
            response.select("$.data.rowsetBase64");
            byte[] rowset = StringUtils.decodeBytes(response.getValue());
            QueryExecutor.logResultReading(properties, queryId);
            return new ChunkedResultSet(queryId, requestId, maxThreads, rowset,
                    rowTypes, response, properties, context, heterogeneousRowTypes);
        }
        else
        {
            throw ErrorFactory
                    .create(new SnowflakeException.SqlErrorInfoBuilder().setMessage(
                                    "Unknown result format: {0}",
                                    new Object[] {format}).build());
        }
    }
}
