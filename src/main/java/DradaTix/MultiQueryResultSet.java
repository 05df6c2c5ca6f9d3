/*
 * A result set over several server-side queries that are read one after another. The constructor
 * splits comma-separated ids and types into a queue and loads the first. nextResult takes the head
 * of the queue and fetches its result over HTTP, reparsing the shared response reader. Row access,
 * metadata and counts delegate to the current result, so they need one to have been loaded. next
 * only moves within the current result, so callers step between queries with nextResult. The
 * download-listener callbacks do nothing.
 */
package DradaTix;

import java.util.ArrayList;
import java.util.UUID;

class MultiQueryResultSet extends AbstractChunkedResult implements ResultSet2
{
    //Unfetched queries
    private ArrayList<StatusCode> pendingQueries = new ArrayList<StatusCode>();
    
    /**
     * Stays on the last fetched result when the queue runs out, because nextResult does not clear
     * it.
     */
    private AbstractChunkedResult currentResult;
    
    public MultiQueryResultSet(String resultIds, String resultTypes, String requestId, JsonPathReader response,
            boolean treatDecimalAsInt, String queryId, int maxThreads,
            RequestConfig properties, SessionState session) throws Exception
    {
        super(requestId, response, treatDecimalAsInt, queryId, maxThreads, properties, session);
        String[] pendingQueryNames = StringUtils.split(resultIds, false, ",");
        String[] pendingQueryTypes = StringUtils.split(resultTypes, false, ",");
        // Ids and types pair by position; extra types are ignored.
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
        // The first result is fetched during construction, so fetch errors surface from the
        // constructor.
        nextResult();
    }
    
    @Override
    public boolean nextResult() throws Exception
    {
        // An empty queue returns false and keeps the current result readable.
        if (pendingQueries.isEmpty())
            return false;
        StatusCode name = pendingQueries.get(0);
        // Removing the head keeps the queries in the order the ids were given.
        pendingQueries.remove(0);
        // The session is what fetchResult receives as its configuration.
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
    public boolean next() throws Exception
    {
        // Returns false at the end of the current result without moving to the next query.
        if (currentResult != null && currentResult.next())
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
    public void close() throws Exception
    {
        // Clearing the queue makes later nextResult calls return false.
        pendingQueries.clear();
        if (currentResult != null)
        {
            currentResult.close();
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
    public Object getValue(int nRow, int nCol) throws Exception
    {
        return currentResult.getValue(nRow, nCol);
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
    public void onStarted(DownloadTask value)
    {
        //A result set does not have a thread
    }

    @Override
    public void onFinished(DownloadTask value)
    {
    }

    @Override
    public void onFailed(DownloadTask value)
    {
    }
    
    @Override
    public void onProgress(DownloadTask value, DownloadProgress stats)
    {
        //No thread runs this ResultSet
    }

    @Override
    public void onProgressDone(DownloadTask value, DownloadProgress stats)
    {
    }

    private AbstractChunkedResult fetchResult(StatusCode pendingQuery,
            RequestConfig properties) throws Exception
    {
        // Each fetch gets a new random request id, which is sent in the URL and passed on to the
        // result.
        String requestId = UUID.randomUUID().toString();
        StringBuilder queryBuilder = new StringBuilder();
        String queryUrl = properties.getProperty("url");
        // A trailing '/' is ensured so the URL becomes base + "queries/" + id +
        // "/result?requestId=" + request id.
        if (queryUrl.charAt(queryUrl.length() - 1) != '/')
        {
            queryUrl += "/";
        }
        queryBuilder.append(queryUrl).append("queries/").append(pendingQuery.getName())
                .append("/result?");
        queryBuilder.append("requestId=").append(requestId);
        String rawResult =
                QueryExecutor.getRequest(queryBuilder.toString(), properties, context);
        // An error reported in the response body is thrown before any parsing.
        Exception serverException = QueryExecutor.getServerException(rawResult);
        if (serverException != null)
        {
            throw serverException;
        }
        // The shared reader is reset and then parses the new body strictly.
        response.reset();
        response.setConfig("StringProcessingOptions=3");
        response.setInput(rawResult);
        response.setStrict(true);
        response.parse();
        
        boolean treatDecimalAsInt = context.useSessionFormat();
        // DowncastNumbers defaults to true and MaxThreads defaults to 5.
        boolean downcastNumbers = properties.getBoolean("DowncastNumbers", true);
        int maxThreads = properties.getInt("MaxThreads", 5);
        ColumnMetadata[] rowTypes =
            QueryExecutor.parseRowTypes(
                response, treatDecimalAsInt,
                downcastNumbers);
        
        response.select("$.data.queryResultFormat");
        String format = response.getValue();
        response.select("$.data.queryId");
        String queryId = response.getValue();
        
        // The format name is matched ignoring case: json and arrow each build their own result
        // type, and any other value raises an error naming it.
        if (StringUtils.equalsIgnoreCase(format, "json"))
        {
            return new ChunkResultSet(requestId, response, rowTypes, treatDecimalAsInt, queryId,
                    maxThreads, properties, context);
        }
        
        else if (StringUtils.equalsIgnoreCase(format, "arrow"))
        {
            response.select("$.data.rowsetBase64");
            // Arrow results carry their first rowset inline as base64, decoded here.
            byte[] rowset = StringUtils.decodeBytes(response.getValue());
            QueryExecutor.logResultReading(properties, queryId);
            return new ChunkedResultSet(queryId, requestId, maxThreads, rowset,
                    rowTypes, response, properties, context, treatDecimalAsInt);
        }
        else
        {
            throw ErrorFactory
                    .create(new MessageBuilder.SqlErrorInfoBuilder().message(
                                    "Unknown result format: {0}",
                                    new Object[] {format}).build());
        }
    }
}
