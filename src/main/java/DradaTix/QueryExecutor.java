/*
 * Sends SQL text to a REST query service over HTTP and turns its JSON replies into result set
 * objects. A request body is built as a flat list of alternating names and values by
 * buildRequestBody, serialized by toJson, gzip-compressed unless an HTTP test file property is
 * set, and posted through a retrying send helper. Replies pass through buildServerException, which
 * turns failure payloads into exceptions. Long-running queries are polled by query id, and the id
 * and SQL text of an outstanding query are stored in the RequestConfig under underscore-prefixed
 * keys so a later call with the same SQL can resume polling instead of posting again. The
 * remaining static helpers parse column and chunk metadata, map type names to java.sql.Types
 * codes, and turn bound values into the strings the request body carries.
 */
package DradaTix;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Executes a SQL statement using REST API.
 */
public class QueryExecutor {
    /**
     * Shared by every call in the process; incrementAndGet gives each request body that does not
     * use the fixed id 1 a distinct, increasing sequenceId, starting at 1, without locking.
     */
    private static AtomicLong sequenceCounter = new AtomicLong(0);
    /**
     * Filled lazily from TimeZone.getDefault() by formatDateTimeValue and then kept, so a later
     * change of the JVM default zone does not affect binds formatted afterwards.
     */
    private static TimeZone defaultTimeZone = null;
    /**
     * Text that maskSecrets puts in place of each match of passwordPattern; it writes the key in
     * upper case even when the matched key was in another case.
     */
    protected static String maskReplacement = "\"PASSWORD\": \"******\"";
    /**
     * Matches a quoted PASSWORD key, a colon with optional spaces, and a quoted value, but only
     * where the closing quote is followed by optional whitespace and a comma or closing brace.
     * Each {1} quantifier matches its character exactly once, so they add nothing to the match.
     * Case-insensitivity comes from the flag maskSecrets compiles it with.
     */
    protected static String passwordPattern = "\"" + "{1}" + "PASSWORD" + "\"" + "{1}" + "\\s*" + ":" + "{1}" + "\\s*" + "\"" + "{1}" + ".+" + "\"" + "{1}" + "(?=" + "\\s*" + "[,}]" + ")";

    /**
     * All fields and methods are static, so an instance carries no state.
     */
    public QueryExecutor() {
    }

    /*
     * Convert a list of name/value pairs to a Json object
     */
    public static String toJson(List list) throws FunctionException {
        // Names and values must alternate, so an odd count means a name without a value; an empty
        // list passes this check and yields {}.
        if (list.size() % 2 != 0) {
            throw ErrorFactory.create(new MessageBuilder("Invalid input data."));
        }

        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // Each pass reads a pair at i and i+1; the ++i below moves i onto the value and the
        // for-update moves it to the next name. For four entries: pair (0,1), i becomes 1, 2 < 4
        // adds a comma, i becomes 2, pair (2,3), i becomes 3, 3+1 < 4 fails and the loop stops
        // with no trailing comma.
        for (int i = 0; i < list.size(); i++) {
            // The name is written as is, without escaping, so callers must pass names that are
            // already valid inside JSON quotes.
            String name = (String) list.get(i);
            Object value = list.get(i + 1);
            // A nested list is serialized recursively and must itself hold name/value pairs; it
            // becomes a nested JSON object.
            if (value instanceof List) {
                sb.append("\"").append(name).append("\"").append(":").append(toJson((List) value));
            }
            else if (value instanceof Boolean) {
                boolean b = (Boolean) value;
                sb.append("\"").append(name).append("\"").append(":").append(b ? "true" : "false");
            }
            else if (value instanceof JsonNull) {
                sb.append("\"").append(name).append("\"").append(":").append("null");
            }
            else if (value instanceof JsonSerializable) {
                sb.append("\"").append(name).append("\"").append(":").append(((JsonSerializable) value).toJson());
            }
            else {
                // Every other value, numbers included, becomes a quoted string, so Integer 1 is
                // written as "1". Only control characters are escaped here, not quotes or
                // backslashes, which is why the query methods pass SQL through
                // StringUtils.escapeJson before adding it. A Java null becomes the quoted text
                // "null", unlike JsonNull, which gives a bare null.
                sb.append("\"").append(name).append("\"").append(":").append("\"").append(value == null ? "null" : escapeControlChars(value.toString())).append("\"");
            }
            if (++i + 1 < list.size()) {
                sb.append(",");
            }
            else {
                break;
            }
        }
        sb.append("}");

        return sb.toString();
    }

    /*
     * Executes a query synchronously and retrieves its response.
     * (No binding, parameters, bindStage, or describe only).
     *
     * @param sql STRING containing the SQL text to be executed
     * @param props CONFIG ref of the properties
     * @param session session state (shared between client objects)
     * @out reference to ResultSet2 object
     */
    public static ResultSet2 executeSimpleQuery(String sql, RequestConfig props,
                                               SessionState session) throws Exception {
        // Nulls for bindings, parameters and bindStage make the body carry a JSON null for
        // bindings, only the default parameters, and no bindStage field; this path is synchronous
        // whatever useasyncquery says.
        return executeWithParams(sql, props, session, null, null, null);
    }

    /*
     * Executes a query and retrieve its response.
     * @param sql STRING containing the SQL text to be executed
     * @param props CONFIG ref of the properties
     * @param session session state (shared between client objects)
     * @out cursor holding the query response.
     */
    public static ResultSet2 executeQuery(String sql, RequestConfig props,
                                               SessionState session,
                                               ArrayList bindings, ArrayList parameters,
                                               String bindStage, boolean describeOnly,
                                               String describedJobId,
                                               boolean mxAsyncEnabled) throws Exception
    {
        // true submits with asyncExec and polls the result endpoint until a reply carries a zero
        // or null code; false posts synchronously and keeps fetching only while the reply names a
        // result URL.
        if (mxAsyncEnabled)
            return executeAsyncQuery(sql, props, session, bindings, parameters, bindStage, describeOnly, describedJobId);
        else
            return executeSyncQuery(sql, props, session, bindings, parameters, bindStage,
                                 describeOnly, describedJobId);
    }

    // Chooses the synchronous or asynchronous path from the "useasyncquery" property
    public static ResultSet2 executeQueryWithFlag(String sql, RequestConfig props,
                                   SessionState session, ArrayList bindings, ArrayList parameters,
                                   String bindStage) throws Exception {
        return executeQuery(sql, props, session, bindings, parameters, bindStage, false,
                            null, props.getBoolean("useasyncquery", false));
    }

    public static ResultSet2 executeWithParams(String sql, RequestConfig props,
                                   SessionState session, ArrayList bindings, ArrayList parameters,
                                   String bindStage) throws Exception {
        // describeOnly false and a null describedJobId make the body carry describeOnly "False"
        // and describedJobId null.
        return executeSyncQuery(sql, props, session, bindings, parameters, bindStage,
                            false, null);
    }

    /**
     * Posts the statement, keeps fetching while the reply names a result URL, then builds a result
     * set from the final reply. Polling stops at the AsyncQueryTimeout deadline, in which case the
     * query is aborted and an error thrown. A server error in the first reply is thrown before
     * anything is saved, but one thrown while fetching a later reply leaves _currentAsyncQueryId
     * set, so a later call with the same SQL and AttemptRecoveryAsyncQuery enabled resumes polling
     * that id instead of posting again.
     */
    public static ResultSet2 executeSyncQuery(String sql, RequestConfig props,
                                               SessionState session,
                                               ArrayList bindings, ArrayList parameters,
                                               String bindStage, boolean describeOnly,
                                               String describedJobId) throws Exception {

        StringBuilder sb = new StringBuilder();

        // Create URL
        String urlBase = props.get("url");
        // make sure we end with exactly one /
        if(urlBase.charAt(urlBase.length()-1)!='/')
            urlBase += "/";

        // Check for timeout parameters
        int asyncQueryTimeout = props.getInt("asyncquerytimeout", 0) * 1000; // default: no timeout. check in milliseconds.
        // The interval is in milliseconds, unlike the timeout property, which is read in seconds
        // and scaled above; an AsyncQueryTimeout of 30 becomes 30000 ms.
        int asyncQueryInterval = props.getInt("asyncqueryinterval", 3000); // default: three-second polling.

        // Holds the absolute deadline in epoch milliseconds, now plus the timeout, or 0 for no
        // deadline; every loop below tests it with startTime>0. With a 30 s timeout started at
        // time T, polling stops once the clock passes T+30000.
        long startTime = 0;
        long timeNow = System.currentTimeMillis();
        if(asyncQueryTimeout > 0)startTime = timeNow + asyncQueryTimeout;

        // Get the query response.
        String queryResponseStr = null;
        // One reader serves every reply in the loop and the final parse, so it is reset before
        // each use.
        JsonPathReader parser = new JsonPathReader();
        boolean asyncQueryTimeoutExceeded = false;
        // Sent as requestId on the first post, and later handed to abortQuery on expiry and to the
        // result set.
        String requestGuid = UUID.randomUUID().toString();

        // Check for Async Query recovery
        String currentAsyncQueryId = props.get("_currentAsyncQueryId");
        String currentAsyncQuerySql = props.get("_currentAsyncQueryText");

        // Recovery applies only when the flag is set, an id was saved, and the saved text equals
        // this SQL exactly; otherwise the statement is posted anew.
        if(props.getBoolean("AttemptRecoveryAsyncQuery", false)
            && !StringUtils.isNullOrEmpty(currentAsyncQueryId) && sql.equals(currentAsyncQuerySql)) {
            // The loop sleeps before each fetch, so even a finished query costs one interval, and
            // it repeats until isSuccessResponse sees a zero or null code or the deadline passes.
            do {
                if (startTime>0 && System.currentTimeMillis() > startTime) {
                    asyncQueryTimeoutExceeded = true;
                    break;
                }
                // The interrupt is handed to LogUtil.logInterrupted and polling continues with the
                // next fetch.
                try { Thread.sleep(asyncQueryInterval); } catch (InterruptedException e) { LogUtil.logInterrupted(e); }
                queryResponseStr = fetchAsyncResult(currentAsyncQueryId, props, session);
            } while (!isSuccessResponse(currentAsyncQueryId, queryResponseStr));
        }
        else {
            // Build the URL
            sb.append(urlBase).append("queries/v1/query-request").append("?");
            // The random guid is the only query-string parameter of the first post.
            sb.append("requestId=").append(requestGuid);

            String requestPayload;
            // Build the request body
            ArrayList json = buildRequestBody(false,
                                              StringUtils.escapeJson(sql, false), bindings, parameters, StringUtils.escapeJson(bindStage, false), describeOnly, describedJobId,
                                              isHttpTestFileEnabled(props));

            // convert the parameter list to Json request
            requestPayload = toJson(json);

            // sendPostRequest repeats retryable HTTP failures itself; a reply that arrives but
            // reports failure is handled by getServerException in the loop below.
            queryResponseStr = sendPostRequest(sb.toString(), requestPayload, props, session);

            // Poll while the server reports a result url for a still running query
            while (true) {
                // getServerException throws for a reply without a success field and returns an
                // exception for success false; either way the call ends here.
                Exception serverException = getServerException(queryResponseStr, sql);
                if (serverException != null)
                {
                    throw serverException;
                }

                // Each pass parses the newest reply from scratch, with the same reader
                // configuration used for every parse in this class.
                parser.reset();
                parser.setConfig("StringProcessingOptions=3");
                parser.setInput(queryResponseStr);
                parser.setBuildTree(true);
                parser.parse();
                // A non-empty id comes back only when the reply has data.getResultUrl, which is
                // treated as a query still running; a reply without it is final and ends the loop.
                currentAsyncQueryId = getQueryIdFromResponse(parser);
                if (StringUtils.isNullOrEmpty(currentAsyncQueryId)) {
                    break;
                }
                // Save the outstanding "continued" query
                props.set("_currentAsyncQueryId", currentAsyncQueryId);
                props.set("_currentAsyncQueryText", sql);
                // The deadline is checked after saving, so a timed-out query still has its id
                // recorded until the reset below clears it.
                if (startTime>0 && System.currentTimeMillis() > startTime) {
                    asyncQueryTimeoutExceeded = true;
                    break;
                }
                try { Thread.sleep(asyncQueryInterval); } catch (InterruptedException e) { LogUtil.logInterrupted(e); }
                queryResponseStr = fetchAsyncResult(currentAsyncQueryId, props, session);
            }
        }

        // Reset the saved async outstanding query
        if (sql.equals(props.get("_currentAsyncQueryText"))) {
            // Cleared only when the saved text is this SQL, so state saved by another statement is
            // left alone; this runs before the timeout check, so an expired query is not resumed
            // by a later call.
            props.set("_currentAsyncQueryId", "");
            props.set("_currentAsyncQueryText","");
        }

        if (asyncQueryTimeoutExceeded) {
            // The abort carries this call's requestGuid; if the abort itself fails, its exception
            // is thrown instead of the expiry message below.
            abortQuery(requestGuid, sql, props, session);
            throw new ErrorCodeException(MessageFormatter.format("The asynchronous query '{0}' has expired. You can increase the timeout by setting the AsyncQueryTimeout connection property to a higher value.",
                new String[]{sql}));
        }

        // Parse the final response from the beginning.
        parser.reset();
        // The recovery branch never parsed its reply, so this full parse is needed there as well
        // as after the loop.
        parser.setConfig("StringProcessingOptions=3");
        parser.setInput(queryResponseStr);
        parser.setBuildTree(true);
        parser.parse();

        // Process the sync response message by parsing it with JsonPathReader.

        boolean useSessionFormat = session.useSessionFormat();
        // DowncastNumbers defaults to true and MaxThreads to 5; both shape how the returned result
        // set reads rows.
        boolean downcastNumbers = props.getBoolean("DowncastNumbers", true);
        int maxThreads  = props.getInt("MaxThreads", 5);

        // Init column metadata
        ColumnMetadata columnMetadata[] = parseRowTypes(parser, useSessionFormat, downcastNumbers);

        // Get query result format and queryId
        parser.setPath("$.data.queryResultFormat");
        // queryResultFormat picks the result set type below and is compared without regard to
        // case.
        String responseType = parser.getValue();

        parser.setPath("$.data.queryId");
        String queryId = parser.getValue();
        // Adds data.total to the connection's metrics before any result set is built, so the count
        // is recorded even if building it fails.
        countRowsRead(parser, props);

        // Multi-result sets
        if(parser.hasPath("$.data.resultIds"))
        {
            // A reply listing resultIds is handled as a multi-statement reply; this test comes
            // before queryResultFormat, and the column metadata parsed above is not passed on.
            parser.setPath("$.data.resultIds");
            String resultIds = parser.getValue();
            parser.setPath("$.data.resultTypes");
            String resultTypes = parser.getValue();

            return new MultiQueryResultSet(resultIds,
                            resultTypes,
                            requestGuid,
                            parser,
                            useSessionFormat,
                            queryId,
                            maxThreads,
                            props, session);
        }
        // Single result set
        else if(StringUtils.equalsIgnoreCase(responseType, "json"))
        {
            // The JSON-format result set gets the column metadata and this parser, which still
            // holds the parsed reply.
            return new ChunkResultSet(requestGuid, parser,
                                columnMetadata, useSessionFormat, queryId, maxThreads,
                                props, session);
        }
        else if(StringUtils.equalsIgnoreCase(responseType, "arrow"))
        {
            // For the arrow format the first rowset arrives inline as base64 text and is decoded
            // to bytes before the result set is built.
            parser.setPath("$.data.rowsetBase64");

            byte[] rowsetBase64 = StringUtils.decodeBytes(parser.getValue());
            logResultReading(props, queryId);

            return new ChunkedResultSet(queryId, requestGuid, maxThreads,
                                    rowsetBase64, columnMetadata, parser,
                                    props, session, useSessionFormat);
        }
        else
        {
            // Unknown chunk format
            parser.close();
            // The parser is closed first because no result set will take ownership of it.
            throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder()
                .message("Unknown result format: {0}",
                     new Object[] {responseType})
                .build());
        }
    }

    /**
     * Works like executeSyncQuery but submits with asyncExec true through sendRequestWithRetry and
     * then polls the result endpoint until isSuccessResponse accepts a reply. The first fetch
     * comes one interval after submission, since the loop sleeps before fetching. On expiry it
     * aborts with the request id sendRequestWithRetry stored as _currentAsyncRequestId, and the
     * async query id is passed where the sync path passes its request guid.
     */
    public static ResultSet2 executeAsyncQuery(String sql, RequestConfig props,
                                               SessionState session,
                                               ArrayList bindings, ArrayList parameters,
                                               String bindStage, boolean describeOnly,
                                               String describedJobId) throws Exception {

        // Create URL
        String urlBase = props.get("url");
        // make sure we end with exactly one /
        if(urlBase.charAt(urlBase.length()-1)!='/')
            urlBase += "/";

        // Check for timeout parameters
        int asyncQueryTimeout = props.getInt("asyncquerytimeout", 0) * 1000; // default: no timeout. check in milliseconds.
        int asyncQueryInterval = props.getInt("asyncqueryinterval", 3000); // default: three-second polling.

        long startTime = 0;
        long timeNow = System.currentTimeMillis();
        if(asyncQueryTimeout > 0) startTime = timeNow + asyncQueryTimeout;

        String queryResponseStr = null;
        boolean asyncQueryTimeoutExceeded = false;

        // Check for Async Query recovery
        String asyncQueryId = props.get("_currentAsyncQueryId");
        String currentAsyncQuerySql = props.get("_currentAsyncQueryText");

        if(props.getBoolean("AttemptRecoveryAsyncQuery", false)
            && !StringUtils.isNullOrEmpty(asyncQueryId) && sql.equals(currentAsyncQuerySql)) {
            do {
                if (startTime>0 && System.currentTimeMillis() > startTime) {
                    asyncQueryTimeoutExceeded = true;
                    break;
                }
                try { Thread.sleep(asyncQueryInterval); } catch (InterruptedException e) { LogUtil.logInterrupted(e); }
                queryResponseStr = fetchAsyncResult(asyncQueryId, props, session);
            } while (!isSuccessResponse(asyncQueryId, queryResponseStr));
        }
        else {
            // Build the request body
            ArrayList json = buildRequestBody(true,
                    StringUtils.escapeJson(sql, false), bindings, parameters, StringUtils.escapeJson(bindStage, false), describeOnly, describedJobId,
                    isHttpTestFileEnabled(props));

            // convert the parameter list to Json request
            String requestPayload = toJson(json);

            // The id comes from data.queryId in the accepted reply, or from the monitoring lookup
            // when a retry finds that an earlier attempt already started the query; an empty id is
            // treated as failure.
            asyncQueryId = sendRequestWithRetry(urlBase, requestPayload, props, session);
            if(StringUtils.isNullOrEmpty(asyncQueryId))
                throw new ErrorCodeException(
                    MessageFormatter.format("The asynchronous query '{0}' execute failed.",
                        new String[]{sql}));

            // Save the outstanding "continued" query
            props.set("_currentAsyncQueryId", asyncQueryId);
            // Stored before polling so that an error thrown by fetchAsyncResult leaves state the
            // recovery branch can resume.
            props.set("_currentAsyncQueryText",sql);

            // Unlike the sync path, this loop ignores getResultUrl and stops only when $.code is
            // present and zero or null, or when the deadline passes.
            do {
                if (startTime>0 && System.currentTimeMillis() > startTime) {
                    asyncQueryTimeoutExceeded = true;
                    break;
                }
                try { Thread.sleep(asyncQueryInterval); } catch (InterruptedException e) { LogUtil.logInterrupted(e); }
                queryResponseStr = fetchAsyncResult(asyncQueryId, props, session);
            } while (!isSuccessResponse(asyncQueryId, queryResponseStr));
        }

        // Reset the saved async outstanding query
        if (sql.equals(props.get("_currentAsyncQueryText"))) {
            props.set("_currentAsyncQueryId", "");
            props.set("_currentAsyncQueryText","");
        }

        if (asyncQueryTimeoutExceeded) {
            // In the recovery branch no new request was posted, so this abort uses whatever
            // request id is still stored from an earlier submission.
            abortQuery(props.get("_currentAsyncRequestId"), sql, props, session);
            throw new ErrorCodeException(MessageFormatter.format("The asynchronous query '{0}' has expired. You can increase the timeout by setting the AsyncQueryTimeout connection property to a higher value.",
                new String[]{sql}));
        }

        // Process the async response message by parsing it with JsonPathReader.

        JsonPathReader parser = new JsonPathReader();
        // The final reply is parsed once into a fresh reader that the returned result set keeps.
        parser.reset();
        parser.setConfig("StringProcessingOptions=3");
        parser.setInput(queryResponseStr);
        parser.setBuildTree(true);
        parser.parse();

        boolean useSessionFormat = session.useSessionFormat();
        boolean downcastNumbers = props.getBoolean("DowncastNumbers", true);
        int maxThreads  = props.getInt("MaxThreads", 5);

        // Init column metadata
        ColumnMetadata columnMetadata[] = parseRowTypes(parser, useSessionFormat, downcastNumbers);

        // Get query result format and queryId
        parser.setPath("$.data.queryResultFormat");
        String responseType = parser.getValue();

        parser.setPath("$.data.queryId");
        String queryId = parser.getValue();
        countRowsRead(parser, props);

        // Multi-result sets
        if(parser.hasPath("$.data.resultIds"))
        {
            parser.setPath("$.data.resultIds");
            String resultIds = parser.getValue();
            parser.setPath("$.data.resultTypes");
            String resultTypes = parser.getValue();

            return new MultiQueryResultSet(resultIds,
                            resultTypes,
                            asyncQueryId,
                            parser,
                            useSessionFormat,
                            queryId,
                            maxThreads,
                            props, session);
        }
        // Single result set
        else if(StringUtils.equalsIgnoreCase(responseType, "json"))
        {
            // The async query id fills the argument slot where the sync path passes its request
            // guid.
            return new ChunkResultSet(asyncQueryId, parser,
                                columnMetadata, useSessionFormat, queryId, maxThreads,
                                props, session);
        }
        else if(StringUtils.equalsIgnoreCase(responseType, "arrow"))
        {
            parser.setPath("$.data.rowsetBase64");

            byte[] rowsetBase64 = StringUtils.decodeBytes(parser.getValue());
            logResultReading(props, queryId);

            return new ChunkedResultSet(queryId, asyncQueryId, maxThreads,
                                    rowsetBase64, columnMetadata, parser,
                                    props, session, useSessionFormat);
        }
        else
        {
            // Unknown chunk format
            parser.close();
            throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder()
                .message("Unknown result format: {0}",
                     new Object[] {responseType})
                .build());
        }
    }

    /**
     * Posts the statement with asyncExec true and returns data.queryId without waiting for the
     * result. Nothing is stored in the properties, so the recovery logic of the execute methods
     * does not apply to queries started here. The reply is checked for a server error before its
     * id is read.
     */
    public static String submitAsyncQuery(String sql, RequestConfig props,
                                                final SessionState session) throws Exception {

        StringBuilder sb = new StringBuilder();

        String urlBase = props.get("url");

        // make sure we end with exactly one /
        if(urlBase.charAt(urlBase.length()-1)!='/')
            urlBase += "/";

        String requestGuid = UUID.randomUUID().toString();

        sb.append(urlBase).append("queries/v1/query-request").append("?");
        sb.append("requestId=").append(requestGuid);

        // Build the request body
        ArrayList json = buildRequestBody(true, StringUtils.escapeJson(sql, false), null, null, null,
                            isHttpTestFileEnabled(props));

        // convert the parameter list to a Json request
        String requestPayload;
        requestPayload = toJson(json);

        String queryResponseStr;
        JsonPathReader parser = new JsonPathReader();
        String asyncQueryId;

        // Retries here come from sendRequestWithRetryLoop, which reposts the same URL and
        // requestId without first asking the monitoring endpoint.
        queryResponseStr = sendPostRequest(sb.toString(), requestPayload, props, session);

        Exception serverException = getServerException(queryResponseStr, sql);
        if (serverException != null)
        {
            throw serverException;
        }

        parser.setConfig("StringProcessingOptions=3");
        parser.setInput(queryResponseStr);
        parser.setBuildTree(true);
        parser.parse();
        parser.setPath("$.data.queryId");
        asyncQueryId = parser.getValue();
        return asyncQueryId;
    }

    /**
     * Returns a fully qualified URL.
     *
     * @param props  connection properties that contain the base url.
     * @param action the request path, with or without a leading /.
     * @return a fully qualified URL with a new requestId
     */
    public static String buildRequestUrl(RequestConfig props, String action) {
        StringBuilder sb = new StringBuilder();
        sb.append(props.get("url"));

        // make sure it doesn't end with a /
        if (sb.charAt(sb.length() - 1) == '/') {
            sb.deleteCharAt(sb.length() - 1);
        }

        String requestGuid = UUID.randomUUID().toString();

        // An empty action makes charAt(0) throw, so callers must pass a path. Example: base x/
        // with action a, or with action /a, both give x/a?requestId= followed by a new uuid,
        // because the trailing slash was dropped above.
        if (action.charAt(0) != '/') {
            sb.append("/").append(action).append("?").append("requestId=").append(requestGuid);
        }
        else {
            sb.append(action).append("?").append("requestId=").append(requestGuid);
        }

        return sb.toString();
    }

    /**
     * Writes nothing when no logger is configured.
     */
    public static void logResultReading(RequestConfig props, String queryId)
    {
        SessionLogger logger = props.getLogger();
        if(logger != null)
            logger.log(3,
                         LogLevel.EXECUTION, "Reading results for query: " + queryId);
    }

    /**
     * The overloads fill defaults in turn: this form passes no parameters or bindStage, the next
     * passes asyncExec false, and the six-argument form passes describeOnly false and no
     * describedJobId before reaching the full builder.
     */
    public static ArrayList buildRequestBody(String sql, ArrayList bindings, boolean useSequenceIdOne) {
        return buildRequestBody(sql, bindings, null, null, useSequenceIdOne);
    }
    public static ArrayList buildRequestBody(String sql, ArrayList bindings,
                                ArrayList parameters, String bindStage, boolean useSequenceIdOne) {
        return buildRequestBody(false, sql, bindings, parameters, bindStage, useSequenceIdOne);
    }

    public static ArrayList buildRequestBody(boolean asyncExec,
                                             String sql, ArrayList bindings,
                                             ArrayList parameters, String bindStage, boolean useSequenceIdOne) {
         return buildRequestBody(asyncExec, sql, bindings, parameters, bindStage, false, null, useSequenceIdOne);
    }

    /**
     * Returns the flat name/value list toJson expects, with fields in a fixed order: optional
     * bindStage, bindings, parameters, describedJobId, describeOnly, sqlText, sequenceId and
     * asyncExec. The sql and bindStage strings are added as given, so callers pass them already
     * escaped. When the caller supplies a parameters list, the extra entries are appended to that
     * same list.
     */
    public static ArrayList buildRequestBody(boolean asyncExec, String sql,
                        ArrayList bindings, ArrayList parameters,
                        String bindStage, boolean describeOnly,
                        String describedJobId, boolean useSequenceIdOne) {
        ArrayList json = new ArrayList();

        if (parameters == null) {
            parameters = new ArrayList();
        }
        // query_timeout 0 is always appended, name then value, after any caller parameters.
        parameters.add("query_timeout");
        parameters.add("0");

        // A non-empty bindStage adds both the NEW_SQL_FORMAT parameter and a bindStage field at
        // the start of the body.
        if (! StringUtils.isNullOrEmpty(bindStage)) {
            parameters.add("NEW_SQL_FORMAT");
            parameters.add("True");

            json.add("bindStage");
            json.add(bindStage);
        }

        json.add("bindings");
        // JsonNull makes toJson write a bare null instead of the quoted "null" a Java null would
        // give.
        if (bindings == null) {
            json.add(new JsonNull());
        }
        else {
            json.add(bindings);
        }

        json.add("parameters");
        json.add(parameters);

        json.add("describedJobId");
        if (StringUtils.isNullOrEmpty(describedJobId))
            json.add(new JsonNull());
        else
            json.add(describedJobId);

        json.add("describeOnly");
        // Sent as the strings "True" or "False", which toJson quotes, unlike asyncExec below.
        json.add(describeOnly ? "True" : "False");

        json.add("sqlText");
        json.add(sql);

        json.add("sequenceId");
        // With useSequenceIdOne the id is fixed at 1; otherwise the shared counter advances, so
        // the first counted request also gets 1 and later ones 2, 3 and so on. toJson writes
        // either number as a quoted string.
        if (useSequenceIdOne) {
            json.add(Integer.valueOf(1));
        } else {
            json.add(Long.valueOf(sequenceCounter.incrementAndGet()));
        }

        json.add("asyncExec");
        // A Boolean, so toJson writes a bare true or false.
        json.add(Boolean.valueOf(asyncExec));
        return json;
    }

    /**
     * Uses the same Accept value that sendPostRequest sends.
     */
    public static String getRequest(String path, RequestConfig props, SessionState session)
        throws Exception {
        return sendGetRequest(path, "application/snowflake", props, session);
    }
    /**
     * Sends an HTTP Get request, retrying on retryable errors.
     *
     * @param path         url path.
     * @param acceptHeader header type accepted in the response.
     * @param props        connection properties.
     * @return the response body.
     */
    public static String sendGetRequest(String path, String acceptHeader, RequestConfig props,
                                  final SessionState session) throws Exception {
        // checkOpen runs before any client is built or any request sent.
        session.checkOpen();

        HttpClient2 httpClient = HttpClientFactory.create();
        ConfigReader.configure(httpClient, props);

        logRequest("", props);

        // Create the HTTP Get Request
        boolean enableTestMode = isHttpTestFileEnabled(props);
        HttpClient req = new HttpClient(httpClient, props.getLogger());
        req.setUrl(path);
        req.setContentType("application/json");
        // Basic authorization is set first and replaced by the token form below whenever the
        // session holds a non-empty token.
        req.setAuthorization("Basic");
        req.setKeepAlive(true);
        req.setLogger(props.getLogger());

        if (!enableTestMode) {
            // The gzip content-encoding header is added even to this bodyless request unless test
            // mode is on.
            req.addHeader("Content-encoding", "gzip");
        }

        String sessionToken = session.getToken();
        if (!StringUtils.isNullOrEmpty(sessionToken))
            req.setAuthorization("Snowflake Token=\"" + sessionToken + "\"");

        // Set the accept header if one is given
        if (!StringUtils.isNullOrEmpty(acceptHeader)) {
            req.setAccept(acceptHeader);
        }
        // A null body means the retry loop attaches nothing; GET attempts are retried on the same
        // terms as POST.
        return sendRequestWithRetryLoop("GET", req, null, props);
    }

    /*
     * sendPostRequest is a generic utility HTTP POST.
     *
     * @param: uri = full request url
     * @param: jsonBody, String buffer containing encoded json to be sent in the POST body.
     * The accept header is application/snowflake.
     */
    public static String sendPostRequest(String uri, String jsonBody, RequestConfig props,
                                   final SessionState session) throws Exception {
        // Only fixes the Accept value; the session check, headers and retries all happen in
        // sendPostWithContentType.
        return sendPostWithContentType(uri, jsonBody, "application/snowflake", props, session);
    }

    /*
     * Posts a query request, retrying on retryable errors, and returns the query id.
     * Before each retry, the monitoring endpoint is asked whether a previous attempt already started the query.
     */
    public static String sendRequestWithRetry(String uri, String jsonBody, RequestConfig props,
                                  final SessionState session) throws Exception {
        // checkOpen runs before anything is built or sent.
        session.checkOpen();
        String responseStr = null;
        String asyncQueryId = null;
        Exception ge = null;

        // Acquire retry values from properties
        int sleepTime = RetryConfig.getRetryInterval(props);
        // Up to retryCount retries follow the first attempt; sleepTime is passed to Thread.sleep,
        // so it is in milliseconds.
        int retryCount = RetryConfig.getRetryCount(props);

        // Retrieve the HTTP test flag.
        boolean enableTestMode = isHttpTestFileEnabled(props);

        // create Http request object
        HttpClient2 httpClient = HttpClientFactory.create();

        // Start with the configuration reader properties
        ConfigReader.configure(httpClient, props);

        HttpClient req = new HttpClient(httpClient, props.getLogger());

        // Set the properties to the Http Client
        req.setContentType("application/json");
        req.setAuthorization("Basic");
        req.setAccept("application/snowflake");
        req.setKeepAlive(true);
        req.setLogger(props.getLogger());

        // exclude secret header keys from re-try
        excludeSecretHeaders(req);

        if (!enableTestMode) {
            req.addHeader("Content-encoding", "gzip");
        }

        String sessionToken = session.getToken();
        if (!StringUtils.isNullOrEmpty(sessionToken))
        {
            req.setAuthorization("Snowflake Token=\"" + sessionToken + "\"");
        }

        // Generate a common requestGuid for all retry requests
        String requestGuid = UUID.randomUUID().toString();
        // requestId stays null until the first attempt is made, which is how the loop skips the
        // monitoring lookup on that attempt.
        String requestId = null;

        // create a new retry count
        int submitCount = 0;
        do {
            // On a retry, check whether a previous attempt already started the query
            if (null != requestId && !StringUtils.isNullOrEmpty(asyncQueryId = findQueryIdByRequestId(requestGuid, requestId, props, session))) {
                // Already succeeded
                responseStr = null;
                // With the query found, responseStr is cleared so the id from the lookup is
                // returned instead of being read from a reply.
                break;
            }

            // Each attempt gets a new requestId but keeps the shared request_guid, so the
            // monitoring lookup can list every attempt under one guid and match the latest
            // requestId.
            requestId = UUID.randomUUID().toString();
            // Stored so executeAsyncQuery can abort by this id when its polling expires.
            props.set("_currentAsyncRequestId", requestId);

            StringBuilder sb = new StringBuilder();
            sb.append(uri).append("queries/v1/query-request").append("?");
            sb.append("requestId=").append(requestId);
            sb.append("&").append("request_guid=").append(requestGuid);
            req.setUrl(sb.toString());

            try
            {
                // A new task is built for each attempt, and the body is compressed again each
                // time.
                ChunkDownloadTask httpTask = new ChunkDownloadTask(req);
                // The body is sent uncompressed only in test mode
                if (enableTestMode)
                {
                    httpTask.setBody(StringUtils.toBytes(jsonBody));
                }
                else
                {
                    httpTask.setBody(gzipCompress(jsonBody));
                }

                HttpExecutor executor = new HttpExecutor();
                // A reply that arrives but reports failure is kept in ge on the next line and
                // thrown after the loop, without a retry.
                responseStr = executor.post(httpTask);

                // Check for a valid json response
                ge = getServerException(responseStr);
            }
            catch (FunctionException gue)
            {
                // The retryable error may be the exception itself or one that findRetryable
                // locates inside it; only then is a retry considered.
                FunctionException gue2 = ErrorFactory.isRetryable(gue) ? gue : ErrorFactory.findRetryable(gue);
                if(gue2 != null)
                {
                    gue = gue2;
                    // Check if we need to retry
                    submitCount++;
                    // submitCount counts retries, so with retryCount 3 there are at most four
                    // posts; the fourth failure falls through to ge and is thrown.
                    if (submitCount <= retryCount) {
                        // Override the sleepTime value if the server provided one.
                        if(ErrorFactory.getRetryDelay(gue) > 0)
                            sleepTime = ErrorFactory.getRetryDelay(gue);

                        // log the retry exception before retrying
                        if (null != props.getLogger())
                            props.getLogger().log(1, LogLevel.EXECUTION,
                                    MessageFormatter.format("Retrying the request attempt number [{0}] after finding error: {1}",
                                            submitCount, StringUtils.getErrorMessage(gue)));
                        // Sleep before retrying
                        try
                        {
                            Thread.sleep(sleepTime);
                        }
                        catch (InterruptedException e)
                        {
                            LogUtil.logInterrupted(e);
                            // The interrupt flag is set again before giving up so callers can
                            // still see it, and the retryable error is thrown in place of the
                            // InterruptedException.
                            Thread.currentThread().interrupt();
                            throw gue;
                        }
                        // continue re-tests the while(true) condition and starts the next attempt,
                        // which first asks the monitoring endpoint whether the previous attempt
                        // reached the server.
                        continue;
                    }
                }
                else
                {
                    throw gue;
                }
                // Reached once retries are used up; the error is kept and thrown after the loop.
                ge = gue;
            }
            catch (Exception e)
            {
                // Exceptions other than FunctionException are never retried.
                ge = e;
            }
            break;
        } while (true);

        if(ge != null)
            throw ge;

        // After a lookup hit responseStr is null, and the id found by the lookup is returned
        // unchanged.
        if (responseStr != null)
            asyncQueryId = extractQueryId(responseStr);

        return asyncQueryId;
    }

    public static String sendPostWithContentType(String uri, String jsonBody, String acceptHeader,
                          final RequestConfig props, final SessionState session) throws Exception {
        session.checkOpen();

        HttpClient2 httpClient = HttpClientFactory.create();

        // Start with the configuration reader properties..
        ConfigReader.configure(httpClient, props);
        // The body is logged, with password values masked, before it is compressed.
        logRequest(jsonBody, props);

        /**
         * Create the HTTP Post Request.
         */
        // Retrieve the HTTP test flag.
        boolean enableTestMode = isHttpTestFileEnabled(props);
        HttpClient req = new HttpClient(httpClient, props.getLogger());
        req.setUrl(uri);
        req.setContentType("application/json");
        req.setAuthorization("Basic");
        req.setAccept(acceptHeader);
        req.setKeepAlive(true);
        req.setLogger(props.getLogger());

        // exclude secret header keys from re-try
        excludeSecretHeaders(req);

        if (!enableTestMode) {
            req.addHeader("Content-encoding", "gzip");
        }

        String sessionToken = session.getToken();
        if (!StringUtils.isNullOrEmpty(sessionToken))
            req.setAuthorization("Snowflake Token=\"" + sessionToken + "\"");

        // Headers, authorization and the gzip flag are set on req once, and every retry reuses
        // them.
        return sendRequestWithRetryLoop("POST", req, jsonBody, props);
    }

    /*
     * Send a request body in Json once, without retries
     */
    public static String sendRequestOnce(
        String uri,
        String jsonBody,
        String acceptHeader,
        String sessionToken,
        RequestConfig props
    ) throws Exception {

        // Makes one attempt with no session check; the caller supplies the token directly.
        HttpClient2 httpClient = HttpClientFactory.create();

        // Start with the configuration reader properties..
        ConfigReader.configure(httpClient, props);
        logRequest(jsonBody, props);

        // Retrieve the HTTP test flag.
        boolean enableTestMode = isHttpTestFileEnabled(props);

        // Create the HTTP Post Request.
        HttpClient req = new HttpClient(httpClient, props.getLogger());
        req.setUrl(uri);
        req.setContentType("application/json");
        req.setAuthorization("Basic");
        req.setAccept(acceptHeader);
        req.setKeepAlive(true);
        req.setLogger(props.getLogger());

        // The body is gzip compressed unless the HTTP test file is in use.
        if (!enableTestMode) {
            req.addHeader("Content-encoding", "gzip");
        }

        if (!StringUtils.isNullOrEmpty(sessionToken))
            req.setAuthorization("Snowflake Token=\"" + sessionToken + "\"");

        // exclude secret header keys from re-try
        excludeSecretHeaders(req);

        ChunkDownloadTask httpTask = new ChunkDownloadTask(req);
        HttpExecutor executor = new HttpExecutor();
        try
        {
            if (enableTestMode) {
                httpTask.setBody(StringUtils.toBytes(jsonBody));
            } else {
                httpTask.setBody(gzipCompress(jsonBody));
            }
            return executor.post(httpTask);
        } catch (FunctionException gue) {
            // Retryable errors are rethrown as they are so the caller can decide whether to
            // repeat; any other error is wrapped with the server's error body appended to its
            // message.
            FunctionException gue2 = ErrorFactory.isRetryable(gue) ? gue : ErrorFactory.findRetryable(gue);
            if (gue2 != null) {
                throw gue2;
            } else {
                String errorResponse = executor.getErrorResponse();
                throw ErrorFactory.wrap(gue, new MessageBuilder(StringUtils.getErrorMessage(gue) + ". ErrorResponse: " + errorResponse));
            }
        }
    }

    /**
     * Returns null for a success reply, returns rather than throws an exception describing a
     * failure reply, and throws only when the reply lacks /json/success. isAbortRequest makes
     * error code 605 return null, so abortQuery treats it as done.
     */
    public static Exception buildServerException(String httpResponseStr, String sql, boolean isAbortRequest)
        throws Exception {
        Exception ret = null;

        /*
         * retrieve the response from the raw response text payload
         */
        JsonPathReader parser = new JsonPathReader();

        parser.setConfig("StringProcessingOptions=3");
        parser.setInput(httpResponseStr);
        parser.setBuildTree(true);
        parser.parse();

        String successPath = "/json/success";
        String success = null;
        boolean isValidJson = false;

        /*
         * success : true|false
         */
        if (parser.hasPath(successPath)) {
            parser.setPath(successPath);

            isValidJson = true;
            success = parser.getValue();
        }

        // A reply without the success flag is thrown rather than returned, so callers that only
        // test the result for null still see it.
        if (!isValidJson) {
            throw new ErrorCodeException("Invalid response");
        }

        if (!StringUtils.toBoolean(success, false)) {
            String sqlState = null;
            String errorCode = null;
            String errorMsg = null;

            // Three reply shapes are read: a data node with sqlState and errorCode, a top-level
            // code paired with sqlState XX000, or neither, which gets code 200001 and the whole
            // reply as its message.
            if (parser.hasPath("/json/data/sqlState")) {
                parser.setPath("/json/data/sqlState");
                sqlState = parser.getValue();

                parser.setPath("/json/data/errorCode");
                errorCode = parser.getValue();

                parser.setPath("/json/message");
                errorMsg = parser.getValue();
            }
            // No data node
            else if (parser.hasPath("/json/code")) {
                sqlState = "XX000";

                parser.setPath("/json/code");
                errorCode = parser.getValue();

                parser.setPath("/json/message");
                errorMsg = parser.getValue();
            }
            // Unexpected error response
            else {
                sqlState = "XX000";

                errorCode = "200001";
                errorMsg = MessageFormatter.format("Unknown error: {0}", httpResponseStr);
            }

            // The numeric code picks the exception kind: for example 390112 gives a session error,
            // 390104 a request error, and 2003 a data-source error whose message names the SQL;
            // any unlisted code gives a data-source error carrying the sqlState and code as
            // properties.
            int errorNum = StringUtils.toInt(errorCode, 0);

            switch (errorNum) {
                case 390110:
                case 390111:
                case 390112:
                case 390113:
                case 390114:
                case 390115:
                    ret = ErrorFactory.createSessionError(new MessageBuilder.SqlErrorInfoBuilder().text(errorMsg).property("exception.code", errorCode).build());
                    break;
                case 390104:
                    ret = ErrorFactory.createRequestError(new MessageBuilder.SqlErrorInfoBuilder().text(errorMsg).property("exception.code", errorCode).build());
                    break;
                case 605:
                    // During an abort null is returned, so abortQuery logs its cancel warning;
                    // otherwise this is a plain ErrorCodeException.
                    ret = isAbortRequest ? null : new ErrorCodeException(errorMsg);
                    break;
                case 2043:
                case 2003:
                    ret = ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder()
                        .category(SqlState.DATA_SOURCE)
                        .code(0)
                        .message("{0} Error happened during the command [{1}]. Please check the spelling/casing and ensure the user\u2019s role has permissions to access this object.",
                            errorMsg,
                            sql)
                        .property("exception.sqlstate", sqlState)
                        .property("exception.code", errorCode)
                        .buildSqlError());
                    break;
                default:
                    ret = ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder()
                        .category(SqlState.DATA_SOURCE)
                        .code(0)
                        .text(errorMsg)
                        .property("exception.sqlstate", sqlState)
                        .property("exception.code", errorCode)
                        .buildSqlError());
                    break;
            }
        }

        return ret;
    }

    public static Exception getServerException(String httpResponseStr) throws Exception {
        // An empty sql means the message built for codes 2003 and 2043 shows empty brackets for
        // the command.
        return buildServerException(httpResponseStr, "", false);
    }

    public static Exception getServerException(String httpResponseStr, String sql) throws Exception {
        return buildServerException(httpResponseStr, sql, false);
    }

    /**
     * Returns true only when the reply has a top-level code that is the text null or that
     * StringUtils.toInt with default 0 reads as 0; a reply with no code returns false, which keeps
     * the async polling loops fetching.
     */
    public static boolean isSuccessResponse(String queryId, String callResponse) throws Exception {
        boolean retval = false;

        JsonPathReader parser = new JsonPathReader();

        parser.setConfig("StringProcessingOptions=3");
        parser.setInput(callResponse);

        parser.setBuildTree(true);
        parser.parse();

        if (parser.hasPath("$.code")) {
            parser.setPath("$.code");
            String code = parser.getValue();

            if ( StringUtils.equalsIgnoreCase(code,"null") || ( StringUtils.toInt(code, 0) == 0 ) ) {
                retval = true;
            }
        }

        return retval;
    }

    /*
     * Get the query id from a response that carries a result url
     */
    public static String getQueryIdFromResponse(JsonPathReader parser) throws Exception {
        String queryId = null;
        // Returns null when getResultUrl is absent even if the reply has a queryId;
        // executeSyncQuery relies on this to tell a final reply from a running one.
        if (parser.hasPath("$.data.getResultUrl")) {
            parser.setPath("$.data.queryId");
            queryId = parser.getValue();
        }
        return queryId;
    }

    /**
     * Parses the reply afresh and returns data.queryId, or null when that path is absent.
     */
    public static String extractQueryId(String callResponse) throws Exception {
        String retval = null;
        JsonPathReader parser = new JsonPathReader();

        parser.setConfig("StringProcessingOptions=3");
        parser.setInput(callResponse);

        parser.setBuildTree(true);
        parser.parse();

        String queryIdPath = "$.data.queryId";
        if (parser.hasPath(queryIdPath)) {
            parser.setPath(queryIdPath);
            retval = parser.getValue();
        }

        return retval;
    }

    /**
     * Posts the SQL text and the request id of the query to cancel to the abort endpoint, under a
     * new requestId of its own. A success reply, or error code 605, is logged as a cancel warning;
     * any other failure is thrown.
     */
    public static void abortQuery(String requestId, String sql, RequestConfig props,
                       final SessionState session) throws Exception {

        StringBuilder sb = new StringBuilder();

        // Configure the HTTP client
        HttpClient2 httpClient = HttpClientFactory.create();
        ConfigReader.configure(httpClient, props);

        String urlBase = props.get("url");
        // make sure we end with exactly one /
        if(urlBase.charAt(urlBase.length()-1)!='/')
            urlBase += "/";

        sb.append(urlBase).append("queries/v1/abort-request").append("?");
        sb.append("requestId=").append(UUID.randomUUID().toString());

        ArrayList json = new ArrayList();
        json.add("sqlText");
        // The SQL is escaped here because toJson escapes only control characters.
        json.add(StringUtils.escapeJson(sql, false));
        json.add("requestId");
        json.add(requestId);

        String response = sendPostRequest(sb.toString(), toJson(json), props, session);

        Exception serverException = buildServerException(response, sql, true);
        if (serverException != null)
        {
            throw serverException;
        } else {
            if(props.getLogger() != null) {
                props.getLogger().log(1, LogLevel.CONNECTION.forConnection(props.getConnectionId()), MessageFormatter.format("Warning: Query '{0}' is canceled.",
                    new String[] { sql }));
            }
        }
    }

    public static ColumnMetadata[] parseRowTypes(JsonPathReader parser, boolean useSessionFormat, boolean downcastNumbers)
                throws Exception {

        // The rowtype child count sets the number of columns; each entry is then read by index
        // through the $.data.rowtype[i] template.
        parser.setPath("/json/data/rowtype/");
        int len = parser.getChildCount();
        List colInfo = new ArrayList();

        String rowTypeTemplate = "$.data.rowtype[{0}].{1}";
        for (int i = 0; i < len; i++) {
            ColumnMetadata2 col = new ColumnMetadata2();

            parser.setPath(MessageFormatter.format(rowTypeTemplate, new String[]{i+"", "Name"}));
            // Name, database, schema and table pass through unquote, so a quoted identifier "a""b"
            // comes back as a"b.
            col.name = unquote(parser.getValue());

            parser.setPath(MessageFormatter.format(rowTypeTemplate, new String[]{i+"", "Database"}));
            col.database = unquote(parser.getValue());

            parser.setPath(MessageFormatter.format(rowTypeTemplate, new String[]{i+"", "Schema"}));
            col.schema = unquote(parser.getValue());

            parser.setPath(MessageFormatter.format(rowTypeTemplate, new String[]{i+"", "Table"}));
            col.table = unquote(parser.getValue());

            parser.setPath(MessageFormatter.format(rowTypeTemplate, new String[]{i+"", "Collation"}));
            col.collation = parser.getValue();


            parser.setPath(MessageFormatter.format(rowTypeTemplate, new String[]{i+"", "ByteLength"}));
            String v = parser.getValue();
            // Numeric fields are set only when the value is present and not the text null, so
            // ColumnMetadata2 keeps its own defaults otherwise.
            if(!StringUtils.isNullOrEmpty(v) && !StringUtils.equalsIgnoreCase(v, "null"))
                col.byteLength = StringUtils.toInt(v, 0);

            parser.setPath(MessageFormatter.format(rowTypeTemplate, new String[]{i+"", "Scale"}));
            v = parser.getValue();
            if(!StringUtils.isNullOrEmpty(v) && !StringUtils.equalsIgnoreCase(v, "null"))
                col.scale = StringUtils.toInt(v, 0);

            parser.setPath(MessageFormatter.format(rowTypeTemplate, new String[]{i+"", "Precision"}));
            v = parser.getValue();
            if(!StringUtils.isNullOrEmpty(v) && !StringUtils.equalsIgnoreCase(v, "null"))
                col.precision = StringUtils.toInt(v, 0);

            parser.setPath(MessageFormatter.format(rowTypeTemplate, new String[]{i+"", "Type"}));
            col.typeName = parser.getValue();

            parser.setPath(MessageFormatter.format(rowTypeTemplate, new String[]{i+"", "Nullable"}));
            v = parser.getValue();
            if(!StringUtils.isNullOrEmpty(v) && !StringUtils.equalsIgnoreCase(v, "null"))
                col.nullable = StringUtils.toBoolean(v, true);

            parser.setPath(MessageFormatter.format(rowTypeTemplate, new String[]{i+"", "Length"}));
            v = parser.getValue();
            if(!StringUtils.isNullOrEmpty(v) && !StringUtils.equalsIgnoreCase(v, "null"))
                col.length = StringUtils.toInt(v, 0);

            // toField receives the column index and the session-format and downcast flags, which
            // shape the final metadata.
            colInfo.add(col.toField(i, useSessionFormat, downcastNumbers));
        }

        // An empty rowtype gives an empty array.
        return (ColumnMetadata[]) colInfo.toArray(new ColumnMetadata[len]);
    }

    public static List<Chunk> parseChunks(JsonPathReader parser,
                int cloudType, boolean useCredentialExpiredTime) throws Exception {
        // A reply without chunks yields an empty list rather than an error.
        if(!parser.hasPath("/json/data/chunks"))
            return new ArrayList<Chunk>();

        parser.setPath("/json/data/chunks");
        int len = parser.getChildCount();
        List<Chunk> chunks = new ArrayList<Chunk>();

        String chunkTemplate = "$.data.chunks[{0}].{1}";

        for (int i = 0; i < len; i++) {
            Chunk chunk = new Chunk(i);

            parser.setPath(MessageFormatter.format(chunkTemplate, new String[]{i+"", "url"}));
            chunk.url = parser.getValue();
            // Each chunk's expiry comes from its own URL query string, read according to
            // cloudType; for cloud types 1 to 3 a URL lacking the expected keys gives a null
            // expiry.
            chunk.expiresAt = parseUrlExpiration(chunk.url, cloudType, useCredentialExpiredTime);

            parser.setPath(MessageFormatter.format(chunkTemplate, new String[]{i+"", "rowCount"}));
            chunk.rowCount = StringUtils.toInt(parser.getValue(), 0);
            parser.setPath(MessageFormatter.format(chunkTemplate, new String[]{i+"", "compressedSize"}));
            chunk.compressedSize = StringUtils.toInt(parser.getValue(), 0);
            parser.setPath(MessageFormatter.format(chunkTemplate, new String[]{i+"", "uncompressedSize"}));
            // size starts out equal to the uncompressed size.
            chunk.size = chunk.uncompressedSize = StringUtils.toInt(parser.getValue(), 0);
            chunk.index = i;

            chunks.add(chunk);
        }

        return chunks;
    }

    public static Hashtable<String, String> parseChunkHeaders(JsonPathReader parser) throws Exception {
        if(!parser.hasPath("/json/data/chunkHeaders"))
            return new Hashtable<String, String>();

        parser.setPath("/json/data/chunkHeaders");
        int len = parser.getChildCount();
        Hashtable<String, String> headers = new Hashtable<String, String>();

        for (int i = 0; i < len; i++) {
            // The path is reset to the parent on every pass because the previous pass moved the
            // reader to a child.
            parser.setPath("/json/data/chunkHeaders");
            String headerKey = parser.getChildName(i);
            parser.setPath("/json/data/chunkHeaders/"+headerKey);
            String headerValue = parser.getValue();
            headers.put(headerKey, headerValue);
        }

        return headers;
    }

    public static int getSqlType(String columnType, int precision, int scale, boolean signed, boolean integerizeDecimals) {

        // Retrieve JDBC data type
        int colType = Types.VARCHAR;
        String columnTypeInUC = StringUtils.toUpperCase(columnType);
        if (StringUtils.equalsIgnoreCase(columnTypeInUC, "NUMBER") ||
            StringUtils.equalsIgnoreCase(columnTypeInUC, "NUMERIC") ||
            StringUtils.equalsIgnoreCase(columnTypeInUC, "DECIMAL") ||
            StringUtils.equalsIgnoreCase(columnTypeInUC, "FIXED"))
        {
            // Signed numbers with zero scale and a precision of 1..18 fit a long;
            // everything else is a DECIMAL.
            if(precision > 0 && precision <= 18 && scale == 0 && signed)
            {
                // Narrow to the smallest integer type that holds the precision when asked to.
                if (integerizeDecimals)
                {
                    // Example with integerizeDecimals: NUMBER(4,0) becomes SMALLINT, NUMBER(9,0)
                    // INTEGER and NUMBER(10,0) BIGINT; NUMBER(19,0), NUMBER(10,2), an unsigned
                    // column or a zero precision skip this block and become DECIMAL.
                    if (precision <= 4)
                    {
                        colType = Types.SMALLINT;
                    }
                    else if (precision <= 9)
                    {
                        colType = Types.INTEGER;
                    }
                    else
                    {
                        colType = Types.BIGINT;
                    }
                }
                else
                {
                    colType = Types.BIGINT;
                }
            }
            else
            {
                colType = Types.DECIMAL;
            }
        }
        else if (StringUtils.equalsIgnoreCase(columnTypeInUC, "INT") ||
                 StringUtils.equalsIgnoreCase(columnTypeInUC, "INTEGER"))
        {
            colType = Types.INTEGER;
        }
        else if (StringUtils.equalsIgnoreCase(columnTypeInUC, "BIGINT"))
        {
            colType = Types.BIGINT;
        }
        else if (StringUtils.equalsIgnoreCase(columnTypeInUC, "SMALLINT"))
        {
            colType = Types.SMALLINT;
        }
        else if (StringUtils.startsWith(columnTypeInUC, "FLOAT", true) ||
                StringUtils.startsWith(columnTypeInUC, "DOUBLE", true) ||
                StringUtils.equalsIgnoreCase(columnTypeInUC, "REAL"))
        {
            // The prefix tests accept type names that begin with FLOAT or DOUBLE, such as FLOAT8
            // or DOUBLE PRECISION.
            colType = Types.DOUBLE;
        }
        else if (StringUtils.equalsIgnoreCase(columnTypeInUC, "VARCHAR") ||
                 StringUtils.equalsIgnoreCase(columnTypeInUC, "STRING") ||
                 StringUtils.equalsIgnoreCase(columnTypeInUC, "TEXT"))
        {
            colType = Types.VARCHAR;
        }
        else if (StringUtils.equalsIgnoreCase(columnTypeInUC, "CHAR") ||
                 StringUtils.equalsIgnoreCase(columnTypeInUC, "CHARACTER"))
        {
            colType = Types.VARCHAR;
        }
        else if (StringUtils.equalsIgnoreCase(columnTypeInUC, "BINARY"))
        {
            colType = Types.BINARY;
        }
        else if (StringUtils.equalsIgnoreCase(columnTypeInUC, "VARBINARY"))
        {
            colType = Types.VARBINARY;
        }
        else if (StringUtils.equalsIgnoreCase(columnTypeInUC, "BOOLEAN"))
        {
            colType = Types.BOOLEAN;
        }
        else if (StringUtils.equalsIgnoreCase(columnTypeInUC, "DATE"))
        {
            colType = Types.DATE;
        }
        else if (StringUtils.equalsIgnoreCase(columnTypeInUC, "TIME"))
        {
            colType = Types.TIME;
        }
        else if (StringUtils.equalsIgnoreCase(columnTypeInUC, "TIMESTAMP") ||
                 StringUtils.equalsIgnoreCase(columnTypeInUC, "DATETIME") ||
                 StringUtils.equalsIgnoreCase(columnTypeInUC, "TIMESTAMP_TZ") ||
                 StringUtils.equalsIgnoreCase(columnTypeInUC, "TIMESTAMP_LTZ") ||
                 StringUtils.equalsIgnoreCase(columnTypeInUC, "TIMESTAMP_NTZ"))
        {
            colType = Types.TIMESTAMP;
        }
        else if (StringUtils.equalsIgnoreCase(columnTypeInUC, "OBJECT") ||
                 StringUtils.equalsIgnoreCase(columnTypeInUC, "VARIANT") ||
                 StringUtils.equalsIgnoreCase(columnTypeInUC, "ARRAY"))
        {
            // Semi-structured types are reported as VARCHAR, the same as any unlisted type name,
            // which keeps the initial default.
            colType = Types.VARCHAR;
        }

        return colType;
    }

    public static String getSnowflakeType(int type, String columnTypeName, String dateTimeOutputFormat)
            throws FunctionException {

        String ret;
        // Maps a java.sql.Types code back to a server type name. The date and time kinds become
        // TEXT when dateTimeOutputFormat is TEXT, and TIMESTAMP keeps columnTypeName unless that
        // is TIMESTAMP_TZ, which always becomes TEXT. Codes not listed, CHAR among them, map to
        // TEXT.
        switch (type) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.DECIMAL:
                ret = "FIXED";
                break;
            case Types.DOUBLE:
            case Types.FLOAT:
                ret = "REAL";
                break;
            case Types.VARCHAR:
                ret = "TEXT";
                break;

            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                ret = "BINARY";
                break;

            case Types.BOOLEAN:
                ret = "BOOLEAN";
                break;

            case Types.DATE:
                if (StringUtils.equalsIgnoreCase(dateTimeOutputFormat, "TEXT")) {
                    ret = "TEXT";
                }
                else {
                    ret = "DATE";
                }
                break;

            case Types.TIME:
                if (StringUtils.equalsIgnoreCase(dateTimeOutputFormat, "TEXT")) {
                    ret = "TEXT";
                }
                else {
                    ret = "TIME";
                }
                break;

            case Types.TIMESTAMP:
                if (StringUtils.equalsIgnoreCase(dateTimeOutputFormat, "TEXT") ||
                    StringUtils.equalsIgnoreCase(columnTypeName, "TIMESTAMP_TZ")) {
                    ret = "TEXT";
                }
                else {
                    ret = columnTypeName;
                }
                break;
            default:
                ret = "TEXT";
                break;
        }
        return ret;
    }

    /** Adds the result's row count to the connection's query metrics. */
    private static void countRowsRead(JsonPathReader parser, RequestConfig props) throws Exception {
        // Nothing is added when the reply has no total.
        if (parser.hasPath("$.data.total")) {
            parser.setPath("$.data.total");
            props.getQueryMetrics().addRowsRead(StringUtils.toLong(parser.getValue(), 0));
        }
    }

    /**
     * Joins the parts with no quoting or escaping, so newValue must already be valid SQL;
     * paramName X and newValue 'y' give ALTER SESSION SET X = 'y'.
     */
    public static String buildAlterSessionStatement(String paramName, String newValue) {
        StringBuilder sb = new StringBuilder();
        sb.append("ALTER SESSION SET ");
        sb.append(paramName);
        sb.append(" = ");
        sb.append(newValue);
        return sb.toString();
    }

    /*
    * Use the session parameter name as the search parameter and
    * return the session value, or an empty string if there is none
    */
    public static String showSessionParameter(String paramName, RequestConfig props,
				SessionState session) throws Exception {
        // The name sits inside a quoted LIKE pattern after escapeStringLiteral, so a quote in it
        // cannot end the literal; LIKE wildcards such as % or _ in the name are left as they are.
        StringBuilder sb = new StringBuilder();
        sb.append("SHOW PARAMETERS LIKE '").append(escapeStringLiteral(paramName)).append("' IN SESSION");
        ResultSet2 r = executeSimpleQuery(sb.toString(), props, session);
        String result = "";
        // Only the first row is read, and with no rows the empty string is returned; the value
        // comes from column index 1, the index resolveFormat reads format values from.
        boolean hasNext = r.next();
        if (hasNext) {
            result = (String) r.getValue(1, Types.VARCHAR);
        }
        return result;
    }

    /**
     * @param columnTypeName type name used in conversion errors
     * @param sqlType jdbc type
     * @param internalColumnType datetime format pattern
     * @param bv bound value
     * @param fileFormatOptions supplies the value used for null
     * @param formatter formatter supporting snowflake datetime formats
     * @return the bind value as a string
     */
    public static String convertBindValue(String columnTypeName, int sqlType, String internalColumnType,
                                             BindValue bv, StageMetadata fileFormatOptions,
                                             BindFormatter formatter) throws Exception {
        String bindValStr;
        Object o = bv.getValue();

        if (o == null)
        {
            // A null value is sent as the file format's nullIf text.
            bindValStr = fileFormatOptions.nullIf;
        }
        else
        {
            switch (sqlType)
            {
                case Types.TIME:
                case Types.DATE:
                case Types.TIMESTAMP: {
                    if (o instanceof SnowflakeDateTime) {
                        bindValStr = formatter.format(o, internalColumnType);
                    }
                    else if (o instanceof String) {
                        SnowflakeDateTime sfDT = SnowflakeDateTime.parse((String) o);
                        bindValStr = formatter.format(sfDT, internalColumnType);
                    }
                    else if (o instanceof LocalDateTime)
                    {
                        // A LocalDateTime is pinned to UTC before formatting, so no local zone
                        // shift is applied, and internalColumnType must be a java.time pattern for
                        // this branch.
                        DateTimeFormatter df = DateTimeFormatter.ofPattern(internalColumnType);
                        ZonedDateTime zdt = ZonedDateTime.of((LocalDateTime)o, ZoneId.of("UTC"));
                        bindValStr = zdt.format(df);
                    }
                    else {
                        throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder()
                                        .category(SqlState.STMT)
                                        .code(0)
                                        .message("Couldn't convert '{0}' to type '{1}'",
                                                o.toString(), columnTypeName)
                                        .buildSqlError()
                        );
                    }
                    break;
                }
                case Types.BINARY:
                case Types.VARBINARY: {
                    byte[] buf;
                    if (o instanceof byte[]) {
                        buf = (byte[]) o;
                        // 67108864 bytes is 64 MB; a buffer of exactly that size is still
                        // accepted.
                        if (buf.length <= 67108864)
                        {
                            bindValStr = StringUtils.toHex(buf, false);
                        }
                        else {
                            throw ErrorFactory.create(new MessageBuilder(
                                        SqlState.STMT,
                                        "The parameter value exceeds the " +
                                                "maximum length of 64 MB allowed for the binary type.")
                            );
                        }
                    }
                    else if (o instanceof InputStream) {
                        // A stream is read to its end under the same 64 MB cap and hex encoded.
                        bindValStr = readBinaryStream((InputStream)o);
                    }
                    else {
                        throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder()
                                        .category(SqlState.STMT)
                                        .code(0)
                                        .message("Couldn't convert '{0}' to type '{1}'",
                                                o.toString(), columnTypeName)
                                        .buildSqlError()
                        );

                    }
                    break;
                }
                case Types.BOOLEAN:
                {
                    // The value is read back as a string and parsed, with false as the fallback,
                    // then written as text.
                    bindValStr = StringUtils.valueOf(
                            StringUtils.toBoolean(bv.getString(), false));
                    break;
                }
                default:
                    bindValStr = bv.getString();
                    break;
            }
        }
        return bindValStr;
    }

    /**
     * Returns null when there is no bind value or it holds null; every other result passes through
     * escapeJson so it can sit inside a JSON string.
     */
    public static String getBindValueString(int internalColumnType, BindValue bindValue, RequestConfig props, SessionState session) throws Exception
    {
        String bindValueString = null;

        if (bindValue != null && bindValue.getValue() != null)
        {
            Object o = bindValue.getValue();

            switch (internalColumnType)
            {
                case Types.TIME:
                case Types.DATE:
                case Types.TIMESTAMP:
                    String dateTimeFormat = null;

                    if (internalColumnType == Types.TIME)
                    {
                        dateTimeFormat = "time";
                    }
                    else if (internalColumnType == Types.DATE)
                    {
                        dateTimeFormat = "date";
                    }
                    else
                    {
                        // Timestamps use the session's timestamp type name, which
                        // formatDateTimeValue accepts only as timestamp_ltz, timestamp_ntz or
                        // timestamp_tz.
                        dateTimeFormat = session.getTimestampType();
                    }

                    // With BindingType default, values are sent as epoch-based numbers from
                    // formatDateTimeValue; any other BindingType formats them as text using the
                    // session's input formats.
                    if (StringUtils.equalsIgnoreCase(props.get("BindingType"), "default")) {

                        // convertdatetimetogmt only matters for timestamp_ntz, where true skips
                        // adding the local zone offset.
                        boolean bindingTypeConverted = props.getBoolean("convertdatetimetogmt", false);
                        if (o instanceof SnowflakeDateTime) {
                            bindValueString = formatDateTimeValue((SnowflakeDateTime) o, dateTimeFormat, bindingTypeConverted);
                        }
                        else if (o instanceof java.lang.String) {
                            o = SnowflakeDateTime.parse((String) o);
                            bindValueString = formatDateTimeValue((SnowflakeDateTime) o, dateTimeFormat, bindingTypeConverted);
                        }
                        else if (o instanceof java.util.Date) {
                            o = new SnowflakeDateTime((java.util.Date) o);
                            bindValueString = formatDateTimeValue((SnowflakeDateTime) o, dateTimeFormat, bindingTypeConverted);
                        }
                        else if(o instanceof LocalDateTime) {
                            // A LocalDateTime bound as TIMESTAMP goes through formatTimestamp as
                            // UTC nanoseconds; for DATE or TIME it is converted through
                            // java.sql.Timestamp and formatted like the other values.
                            bindValueString = internalColumnType == Types.TIMESTAMP ? formatTimestamp((LocalDateTime) o)
                                    : formatDateTimeValue(new SnowflakeDateTime(java.sql.Timestamp.valueOf((LocalDateTime) o)), dateTimeFormat, bindingTypeConverted);
                        }
                    }
                    else {
                        // The formats are fetched once per connection and cached by resolveFormat.
                        String formatString = resolveFormat(props, session, internalColumnType);
                        BindFormatter bf = props.getBindFormatter();

                        if (o instanceof SnowflakeDateTime) {
                            bindValueString = bf.format(o,formatString);
                        }
                        else if (o instanceof String) {
                            SnowflakeDateTime sfDT = SnowflakeDateTime.parse((String) o);
                            bindValueString = bf.format(sfDT, formatString);
                        }
                        else if (o instanceof Date) {
                            SnowflakeDateTime sfDT = new SnowflakeDateTime((Date) o);
                            bindValueString = bf.format(sfDT, formatString);
                        }
                        else if (o instanceof LocalDateTime)
                        {
                            DateTimeFormatter df = DateTimeFormatter.ofPattern(formatString);
                            ZonedDateTime zdt = ZonedDateTime.of((LocalDateTime)o, ZoneId.of("UTC"));
                            bindValueString = zdt.format(df);
                        }
                    }

                    // An empty result, including an object of a type no branch handles, is
                    // reported as a conversion error naming dateTimeFormat.
                    if (StringUtils.isNullOrEmpty(bindValueString))
                    {
                        throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder()
                            .category(SqlState.STMT)
                            .code(0)
                            .message("Couldn't convert '{0}' to type '{1}'", o.toString(), dateTimeFormat)
                            .buildSqlError()
                        );
                    }
                    break;

                case Types.BINARY:
                case Types.VARBINARY:
                    if (o instanceof byte[])
                    {
                        byte[] buf = (byte[])o;
                        if (buf.length > 67108864)
                        {
                            throw ErrorFactory.create(new MessageBuilder(
                                SqlState.STMT,
                                "The parameter value exceeds the maximum length of 64 MB allowed for the binary type."));
                        }
                        bindValueString = StringUtils.toHex(buf, false);
                    }
                    else if (o instanceof InputStream)
                    {
                        bindValueString = readBinaryStream((InputStream)o);
                    }
                    else
                    {
                        throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder()
                            .category(SqlState.STMT)
                            .code(0)
                            .message("Couldn't convert '{0}' to type '{1}'", o.toString(), internalColumnType)
                            .buildSqlError());
                    }
                    break;

                case Types.BOOLEAN:
                    bindValueString = StringUtils.valueOf(StringUtils.toBoolean(bindValue.getString(), false));
                    break;

                default:
                    bindValueString = bindValue.getString();
                    break;
            }

            // Escaping happens after conversion; hex and numeric strings contain nothing it
            // changes.
            bindValueString = escapeJson(bindValueString);
        }

        return bindValueString;
    }

    /**
     * Unlike escapeControlChars, this also escapes quotes and backslashes, uses short forms such
     * as \n, and turns </ into <\/. Null or empty input returns the empty string.
     */
    public static String escapeJson(String source)
    {
        if (StringUtils.isNullOrEmpty(source))
            return "";
        StringBuilder sb = new StringBuilder();
        char prevChar = 0x0;

        for(int i = 0; i < source.length(); i++)
        {
            // The previous character is read from the source, not the output, so only a slash
            // directly after < is escaped.
            prevChar = (i > 0) ? source.charAt(i-1) : 0x0;

            char curChar = source.charAt(i);

            switch (curChar)
            {
                case '\"':
                    sb.append('\\').append(curChar);
                    break;
                case '\\':
                    sb.append('\\').append(curChar);
                    break;
                case '/':
                    if (prevChar == '<')
                    {
                        sb.append('\\');
                    }
                    sb.append(curChar);
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if(curChar < 0x20 ||
                       (curChar >= 0x80 && curChar < 0xa0) ||
                       (curChar >= 0x2000 && curChar < 0x2100))
                    {
                        // Prefixing 000 and keeping the last four characters pads the hex to
                        // exactly four digits.
                        String hex = "000" + StringUtils.toHex(curChar, 4, false);
                        sb.append("\\u").append(hex.substring(hex.length()-4));
                    }
                    else
                    {
                        sb.append(curChar);
                    }
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Doubles every double quote, then wraps the text with QuoteFormat.DEFAULT, so a"b becomes
     * a""b before wrapping. A bare * has no quotes and is returned unwrapped by formatWithLocale.
     * str must not be null, since its length is read first.
     */
    public static String escapeDoubleQuotes(String str) {
        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < str.length(); i++)
        {
            char curChar = str.charAt(i);
            if (curChar == '\"')
                sb.append("\"");
            sb.append(curChar);
        }
        
        return formatWithLocale(sb.toString());
    }
    
    /**
     * null and the single * are returned as they are; any other text is the only argument given to
     * String.format with the QuoteFormat.DEFAULT pattern.
     */
    public static String formatWithLocale(String str) 
    {
        if (str == null)
            return str;
        
        if ("*".equals(str)) {
            return str;
        } else {
            StringBuilder ret = new StringBuilder();
            ret.append(String.format(QuoteFormat.DEFAULT.getPattern(), str));
            return ret.toString();
        }
    }

    /**
     * Collapses each doubled quote to one, then strips one pair of surrounding quotes. Example:
     * "a""b" (six characters) collapses to "a"b" and is returned as a"b; "x" becomes x.
     */
    public static String unquote(String input)
    {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < input.length(); i++)
        {
            char ch = input.charAt(i);
            if (ch == '"' && i+1 < input.length() && input.charAt(i+1) == '"')
            {
                i++;
                buffer.append(ch);
            }
            else
            {
                buffer.append(ch);
            }

        }

        // Surrounding quotes are removed only when the collapsed text is longer than two
        // characters, so a lone pair of quotes stays as it is.
        if (buffer.length() > 2)
        {
            if (buffer.charAt(0) == '"' && buffer.charAt(buffer.length()-1) == '"')
            {
                return buffer.substring(1, buffer.length()-1);
            }
            else
            {
                return buffer.toString();
            }
        }
        else
        {
            return buffer.toString();
        }
    }

    /**
     * Treats the value as UTC and returns nanoseconds since the epoch as text; one and a half
     * seconds after the epoch gives 1*1000000000 + 500000000 = 1500000000. The product is a long,
     * which holds epoch seconds times 10^9 only up to about 9.22e9 seconds.
     */
    public static String formatTimestamp(LocalDateTime ldt)
    {
        return StringUtils.fromDecimal(
            BigDecimal.valueOf(
                    ldt.toInstant(ZoneOffset.UTC).getEpochSecond() * 1000000000L +
                    ldt.getNano()));
    }

    public static String formatDateTimeValue(SnowflakeDateTime dateOrTime,
                            String type, boolean isOutgoingDateTimeInDifferentTZ)
              throws FunctionException {
        // Each branch returns a number as text: TIME gives nanoseconds since local midnight, DATE
        // milliseconds shifted by the local offset, and the timestamp kinds a tick count times
        // 100. Any other type name is an error.
        if (StringUtils.equalsIgnoreCase(type, "time"))
        {
            if (defaultTimeZone == null) {
                defaultTimeZone = TimeZone.getDefault();
            }
            long nanoSecondsSinceMidnight;
            long millisSinceMidnight = dateOrTime.getTimeMillis();

            long offset = defaultTimeZone.getOffset(millisSinceMidnight);
            Date d = new Date(millisSinceMidnight);
            // During daylight time the offset is rebuilt as raw offset plus DST savings.
            if (defaultTimeZone.inDaylightTime(d))
            {
                offset = (long) defaultTimeZone.getRawOffset() + defaultTimeZone.getDSTSavings();
            }
            // correct time repr by TZ shift and wrap around zero.
            nanoSecondsSinceMidnight = ((millisSinceMidnight + offset) % 86400000L + 86400000L) % 86400000L;
            // Convert from millisec to nanosec
            nanoSecondsSinceMidnight *= 1000000L;
            // Example: 3,600,000 ms with a +7,200,000 ms offset gives 10,800,000 ms, returned as
            // 10800000000000; -3,600,000 ms with no offset wraps to 82,800,000 ms, the last hour
            // of the day.
            return StringUtils.valueOf(nanoSecondsSinceMidnight);
        }
        else if (StringUtils.equalsIgnoreCase(type, "date"))
        {
            if (defaultTimeZone == null) {
                defaultTimeZone = TimeZone.getDefault();
            }
            long dateMillis = dateOrTime.getTimeMillis();
            // get timezone offset for current local time
            long offset = defaultTimeZone.getOffset(dateMillis);
            Date d = new Date(dateMillis);
            if (defaultTimeZone.inDaylightTime(d))
            {
                offset = (long) defaultTimeZone.getRawOffset() + defaultTimeZone.getDSTSavings();
            }

            // Adding the local offset means a local midnight is sent as the UTC midnight of the
            // same calendar day; in a +1 hour zone, 23:00 UTC of the day before plus 3,600,000 ms
            // gives that midnight.
            return StringUtils.valueOf(dateMillis + offset);
        }
        else if (StringUtils.equalsIgnoreCase(type, "timestamp_ltz"))
        {
            if (defaultTimeZone == null) {
                defaultTimeZone = TimeZone.getDefault();
            }
            // The UTC tick count minus the fixed constant is multiplied by 100, which counts one
            // tick as 100 nanoseconds, matching the milliseconds-to-ticks factor 10000 used for
            // ntz.
            BigDecimal bddValue = BigDecimal.valueOf(dateOrTime.toUtc().getTicks() -
                                                621355968000000000L);
            bddValue = bddValue.multiply(BigDecimal.valueOf(100L));
            return StringUtils.fromDecimal(bddValue);
        }
        else if (StringUtils.equalsIgnoreCase(type, "timestamp_ntz"))
        {
            long dateTicks = dateOrTime.getTicks() -
                                621355968000000000L;

            if (defaultTimeZone == null) {
                defaultTimeZone = TimeZone.getDefault();
            }

            if (!isOutgoingDateTimeInDifferentTZ) {
                // The raw offset in milliseconds times 10000 gives ticks; a +3,600,000 ms zone
                // adds 36,000,000,000 ticks.
                long offset = defaultTimeZone.getRawOffset() * 10000L;
                if (defaultTimeZone.inDaylightTime(dateOrTime.toDate()))
                {
                    offset = (long) defaultTimeZone.getRawOffset() + defaultTimeZone.getDSTSavings();
                    offset *= 10000L;
                }

                dateTicks += offset;
            }
            BigDecimal bddValue = BigDecimal.valueOf(dateTicks);
            bddValue = bddValue.multiply(BigDecimal.valueOf(100L));
            return StringUtils.fromDecimal(bddValue);
        }
        else if (StringUtils.equalsIgnoreCase(type, "timestamp_tz"))
        {
            BigDecimal bddValue = BigDecimal.valueOf(dateOrTime.toUtc().getTicks() -
                                                621355968000000000L);
            bddValue = bddValue.multiply(BigDecimal.valueOf(100L));
            return StringUtils.fromDecimal(bddValue);
        }
        else
        {
            throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder()
                .message("Unknown data type: {0}",
                    new Object[]{type})
                .build());
        }
    }

    public static ResultSet2 executeQuery(String sql, RequestConfig props, SessionState session) throws Exception {
        return executeSimpleQuery(sql, props, session);
    }

    public static ResultSet2 executeQuery(String sql, RequestConfig props, SessionState session, ArrayList bindings,
                                          ArrayList parameters, String bindStage) throws Exception {
        return executeWithParams(sql, props, session, bindings, parameters, bindStage);
    }

    public static boolean isOfflineTest(RequestConfig props) {
        return isHttpTestFileEnabled(props);
    }

    /** The request body's fields for the SQL text. */
    public static ArrayList buildParameters(String sql, ArrayList bindings, boolean useSequenceIdOne) {
        return buildRequestBody(sql, bindings, useSequenceIdOne);
    }

    /** The request body: the fields as a JSON object. */
    public static String buildRequestBody(ArrayList fields) throws FunctionException {
        return toJson(fields);
    }

    public static String postRequest(String uri, String jsonBody, String acceptHeader, RequestConfig props, SessionState session) throws Exception {
        return sendPostWithContentType(uri, jsonBody, acceptHeader, props, session);
    }

    public static Exception getResponseError(String response) throws Exception {
        return getServerException(response);
    }

    /** Runs the query and returns its query id (for RESULT_SCAN). */
    public static String executeForQueryId(String sql, RequestConfig props, SessionState session) throws Exception {
        // The cast requires executeSimpleQuery to return an AbstractChunkedResult; any other
        // result type throws ClassCastException.
        return ((AbstractChunkedResult) executeSimpleQuery(sql, props, session)).fetchQueryId();
    }

    /** The database's INFORMATION_SCHEMA table, under the alias. */
    public static String qualifiedTableName(String database, String table, String alias) {
        // Each of the three names is quote-escaped and wrapped by escapeDoubleQuotes before being
        // joined as database.INFORMATION_SCHEMA.table AS alias.
        return escapeDoubleQuotes(database) + ".INFORMATION_SCHEMA." + escapeDoubleQuotes(table) + " AS " + escapeDoubleQuotes(alias);
    }

    public static String queryInformationSchema(String database, String table, String column) throws Exception {
        return new SqlQueryBuilder().build(InformationSchemaQueryBuilder.create(database, "INFORMATION_SCHEMA", table).filter(column).toQuery());
    }

    /**
     * The three flags share one value and are laid out as alternating names and values, the shape
     * toJson expects.
     */
    public static List<String> getUpdatableFlags(String databaseMetaDataName)
    {
        List<String> flags = new ArrayList<String>();

        boolean b = UtilFlags.isUpdatable(databaseMetaDataName);
        String flagValue = b ? "true" : "false";

        flags.add("IsInsertable");
        flags.add(flagValue);
        flags.add("IsUpdateable");
        flags.add(flagValue);
        flags.add("IsDeletable");
        flags.add(flagValue);

        return flags;
    }

    // Splits the sizes into three buckets; returns each bucket's upper bound followed by each bucket's size
    public static int[] computeBucketBounds(List<Integer> sizes) {
        // Sorts the caller's list in place; at least one element is required, since index 0 is
        // read.
        sizes.sort(null);
        // The smallest, median-index and largest values seed the three buckets, and the loop skips
        // those three positions.
        int floorBucketLowerBound = sizes.get(0);
        int middleBucketLowerBound = sizes.get(sizes.size() / 2);
        int ceilingBucketLowerBound = sizes.get(sizes.size() - 1);

        List<Integer> floorBucket = new ArrayList<>();
        floorBucket.add(floorBucketLowerBound);

        List<Integer> middleBucket = new ArrayList<>();
        middleBucket.add(middleBucketLowerBound);

        List<Integer> ceilingBucket = new ArrayList<>();
        ceilingBucket.add(ceilingBucketLowerBound);

        for (int i = 0; i < sizes.size(); i++) {
            if (i == 0 || i == sizes.size() - 1 || i == sizes.size() / 2) {
                continue;
            } else {
                int e = sizes.get(i);

                // Cost to add to the lower bucket
                int lowerCost = bucketCost(floorBucket, floorBucketLowerBound, e);

                // Cost to add to the middle bucket
                int middleCost = bucketCost(middleBucket, middleBucketLowerBound, e);

                // Cost to add to the upper bucket
                int upperCost = bucketCost(ceilingBucket, ceilingBucketLowerBound, e);

                // Ties go to the lower bucket first, then the middle one.
                if (lowerCost <= middleCost && lowerCost <= upperCost) {
                    // If lowerCost is optimal (lowerCost is less than or equal to upperCost and middleCost) add the source element to the floorBucket list
                    floorBucket.add(e);
                    // Update the lower bucket bound to reflect the maximum value of the bucket.
                    floorBucketLowerBound = Math.max(floorBucketLowerBound, e);
                } else if (middleCost <= lowerCost && middleCost <= upperCost) {
                    // If middleCost is optimal (middleCost is less than or equal to lowerCost and upperCost) add the source element to the middle bucket
                    middleBucket.add(e);
                    // Update the middle bucket bound to reflect the maximum value of the bucket.
                    middleBucketLowerBound = Math.max(middleBucketLowerBound, e);
                } else {
                    // Otherwise add the source element to the upper bucket
                    ceilingBucket.add(e);
                    // Update the upper bucket bound to reflect the maximum value of the bucket.
                    ceilingBucketLowerBound = Math.max(ceilingBucketLowerBound, e);
                }
            }
        }

        // Example: sizes 1,2,3,10,11 seed the buckets with 1, 3 and 11. Element 2 costs 3 on the
        // floor bucket, 3 on the middle and 11 on the ceiling, so the tie puts it in the floor
        // bucket; element 10 costs 26, 17 and 11 and joins the ceiling bucket. The result is 2, 3,
        // 11, 2, 1, 2.
        return new int[]{floorBucketLowerBound, middleBucketLowerBound, ceilingBucketLowerBound,
            floorBucket.size(), middleBucket.size(), ceilingBucket.size()};
    }

    private static String escapeStringLiteral(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, then single quotes, so it's becomes it''s and a\b becomes
        // a\\b; null stays null.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    private static int bucketCost(List<Integer> bucket, int bucketLowerBound, int element) {
        // Returns how much bound times count would grow if element joined: new bound times new
        // size minus old bound times old size. Example: a one-element bucket with bound 5 and
        // element 8 costs 8*2 - 5*1 = 11. An empty bucket costs the element itself.
        return bucket.isEmpty() ? element : (Math.max(bucketLowerBound, element) * (bucket.size() + 1)) - (bucketLowerBound * bucket.size());
    }

    private static String findQueryIdByRequestId(String requestGuid, String requestId, RequestConfig props,
				SessionState session) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append(props.get("url"));

        if (sb.charAt(sb.length() - 1) == '/') {
            sb.deleteCharAt(sb.length() - 1);
        }

        // Lists the queries recorded under the shared request_guid; this GET sends no Accept
        // header.
        sb.append("/monitoring/queries").append("?").append("request_guid=").append(requestGuid);

        String httpResponseStr = QueryExecutor.sendGetRequest(sb.toString(), null, props, session);
        Exception serverException = QueryExecutor.getServerException(httpResponseStr);
        if (serverException != null) {
            throw serverException;
        }

        // Now parse the response to retrieve the queryId
        JsonPathReader parser = new JsonPathReader();

        parser.setConfig("StringProcessingOptions=3");
        parser.setInput(httpResponseStr);
        parser.setBuildTree(true);
        parser.parse();

        // A reply without a queries node is an error, while a list with no matching entry returns
        // null, which lets sendRequestWithRetry post again.
        if (!parser.hasPath("$.data.queries")) {
            throw new ErrorCodeException(
                MessageFormatter.format("Failed to get the asynchronous query state. Query ID '{0}'.",
                new String[]{requestGuid}));
        }

        String queryId = null;
        parser.setPath("$.data.queries");

        String queryTemplate = "$.data.queries[{0}].{1}";
        int len = parser.getChildCount();
        String requestIdValue;
        for (int i = 0; i < len; i++) {
            parser.setPath(MessageFormatter.format(queryTemplate, new String[]{i+"", "requestId"}));
            // The requestId of the attempt just made is compared with each listed entry's
            // requestId, and the first match supplies its id.
            requestIdValue = parser.getValue();
            // With an HTTP test file the first query is taken
            if (!StringUtils.isNullOrEmpty(props.get("httptestfile")) || requestId.equals(requestIdValue)) {
                parser.setPath(MessageFormatter.format(queryTemplate, new String[]{i+"", "id"}));
                queryId = parser.getValue();
                break;
            }
        }

        return queryId;
    }

    private static String fetchAsyncResult(String queryId, RequestConfig props, SessionState session)
            throws Exception {
        StringBuilder sb = new StringBuilder();
        // Builds /queries/<id>/result, which buildRequestUrl joins to the base URL with a fresh
        // requestId.
        sb.append("/queries/").append(queryId).append("/result");

        String callResponse = getRequest(buildRequestUrl(props, sb.toString()), props, session);
        // Server errors are thrown here, which ends whichever polling loop called this and leaves
        // the saved async state in place for recovery.
        Exception serverException = getServerException(callResponse);
        if (serverException != null) {
            throw serverException;
        }
        return callResponse;
    }

    /*
     * Execute an httpRequest with retry
     */
    private static String sendRequestWithRetryLoop(
        String verb, // POST or GET
		HttpClient req,
        String jsonBody,
        RequestConfig props
        ) throws Exception
    {
        String responseStr = null;
        Exception ge = null;
        boolean enableTestMode = isHttpTestFileEnabled(props);

        // Acquire retry values from properties.
        int sleepTime = RetryConfig.getRetryInterval(props);
        int retryCount = RetryConfig.getRetryCount(props);

        // create a new retry count
        int submitCount = 0;
        do {
            ChunkDownloadTask httpTask = new ChunkDownloadTask(req);

            // Set body as gzip compressed byte array unless in test mode.
            if (verb.equals("POST") && !StringUtils.isNullOrEmpty(jsonBody)) {
                if (enableTestMode) {
                    httpTask.setBody(StringUtils.toBytes(jsonBody));
                } else {
                    httpTask.setBody(gzipCompress(jsonBody));
                }
            }

            HttpExecutor executor = new HttpExecutor();
            try
            {
                // submitCount rises before each attempt, so with retryCount 2 the third failure is
                // the last: 3 <= 2 fails and the error is thrown.
                submitCount++;
                // A verb other than POST or GET sends nothing, and the method returns null.
                if (StringUtils.equalsIgnoreCase(verb, "POST"))
                {
                    responseStr = executor.post(httpTask);
                }
                else if (StringUtils.equalsIgnoreCase(verb, "GET"))
                {
                    responseStr = executor.get(httpTask);
                }

                // A success clears any error kept by an earlier pass.
                ge = null;
            }
            catch (FunctionException gue)
            {
                FunctionException gue2 = ErrorFactory.isRetryable(gue) ? gue : ErrorFactory.findRetryable(gue);
                // Non-retryable errors leave at once; retryable ones sleep and repeat, and a
                // server-given delay replaces sleepTime for this and all later retries.
                if(gue2 != null)
                {
                    gue = gue2;
                    // Check if we need to retry
                    if (submitCount <= retryCount) {
                        // Override the sleepTime value if the server provided one.
                        if(ErrorFactory.getRetryDelay(gue) > 0)
                            sleepTime = ErrorFactory.getRetryDelay(gue);

                        // log the retry exception before retrying
                        if (null != props.getLogger())
                            props.getLogger().log(1, LogLevel.EXECUTION,
                                    MessageFormatter.format("Retrying the request attempt number [{0}] after finding error: {1}",
                                            submitCount, StringUtils.getErrorMessage(gue)));
                        // Sleep before retrying
                        try
                        {
                            Thread.sleep(sleepTime);
                        }
                        catch (InterruptedException e)
                        {
                            LogUtil.logInterrupted(e);
                            Thread.currentThread().interrupt();
                            throw gue;
                        }
                        continue;
                    }
                }
                else
                {
                    throw gue;
                }
                // Retries are used up, so the last retryable error is kept and thrown after the
                // loop.
                ge = gue;
            }
            catch (Exception e) {
                ge = e;
            }
            break;
        } while(true);

        if(ge != null)
            throw ge;

        return responseStr ;
    }

    private static void logRequest(String requestStr, RequestConfig props)
    {
        SessionLogger logger = props.getLogger();
        // The body is masked and logged only when a logger exists and the log level is at least 3,
        // so at lower levels the masking work is skipped.
        if (logger != null && props.getLogLevel() >= 3)
        {
            requestStr = maskSecrets(requestStr);
            logger.log(3, LogLevel.CONNECTION.forConnection(props.getConnectionId()),
                    MessageFormatter.format("\t[Request]\n\n{0}", new String[]{requestStr}));
        }
    }

    private static String maskSecrets(String str)
    {
        // The pattern is compiled on every call and matched without regard to case; {"password":
        // "abc"} becomes {"PASSWORD": "******"}.
        Pattern r = Pattern.compile(passwordPattern, Pattern.CASE_INSENSITIVE);
        Matcher m = r.matcher(str);
        return m.replaceAll(maskReplacement);
    }

    /*
     * Escape control chars (0x00 - 0x1F, 0x80 - 0x9F and 0x2000 - 0x20FF)
     */
    public static String escapeControlChars(String source)
    {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < source.length(); i++)
        {
            char curChar = source.charAt(i);

            if(curChar < 0x20 ||
               (curChar >= 0x80 && curChar < 0xa0) ||
               (curChar >= 0x2000 && curChar < 0x2100))
            {
                String hex = "000" + StringUtils.toHex(curChar, 4, false);
                sb.append("\\u").append(hex.substring(hex.length()-4));
            }
            else
            {
                sb.append(curChar);
            }
        }
        return sb.toString();
    }

    /*
     * Check the HTTP test file flags on the properties.
     */
    public static boolean isHttpTestFileEnabled(RequestConfig props) {
        // Replaying a test file and generating one both count; in either case request bodies go
        // out uncompressed and the query methods fix sequenceId at 1.
        return !StringUtils.isNullOrEmpty(props.get("HttpTestFile")) ||
               !StringUtils.isNullOrEmpty(props.get("GenerateHttpTestFile"));
    }

    /**
     * Parses a URL String and returns its expiry time
     * @param url: url to parse
     * @param cloudType: type of cloud client is using 1 for Azure, 2 for AWS, 3 for GCP
     * @param isExpiredCredential: when set, a mocked expiry is returned, in the past if the url asks for an expired credential
     * @return : expiration as a snowflake datetime object
     */
    public static SnowflakeDateTime parseUrlExpiration(String url,
            int cloudType, boolean isExpiredCredential) throws Exception
    {
        // Get query parameters from url
        Hashtable<String, String> params = parseQueryParams(url);
        SnowflakeDateTime expiration = null;

        // These keys are being used to parse the expiration date from the URL.
        String azureKey = "se";
        String awsKey = "X-Amz-Date";
        String awsExpKey = "X-Amz-Expires";
        String googleKey = "X-Goog-Date";
        String googleExpKey = "X-Goog-Expires";
        String expKey;
        String dateKey;
        int timeToExp = -1;

        // When isExpiredCredential is set the URL's dates are ignored: a CDataExpired parameter
        // that reads as true gives a time six hours in the past, anything else six hours ahead.
        if (isExpiredCredential)
        {
            if (params.containsKey("CDataExpired") && StringUtils.toBoolean(params.get("CDataExpired"), true))
            {
                // Mock an expired URL which expired 6 hours ago
                expiration = SnowflakeDateTime.now();
                expiration.addSeconds(-21600);
                return expiration;
            }
            // Mock a default URL which expires 6 hours from now
            expiration = SnowflakeDateTime.now();
            expiration.addSeconds(21600);
            return expiration;
        }

        // For cloud types 2 and 3 both the date and the expiry-seconds parameters must be present,
        // otherwise the result is null; type 1 needs only its se value. Example: an X-Amz-Expires
        // of 3600 adds one hour to the X-Amz-Date time.
        switch (cloudType)
        {
            case 1: // Azure
                if (params.containsKey(azureKey))
                {
                    expiration = SnowflakeDateTime.parse(params.get(azureKey));
                }
                break;
            case 2: // AWS
                if (params.containsKey(awsKey) && params.containsKey(awsExpKey))
                {
                    expKey = awsExpKey;
                    dateKey = awsKey;
                    // 21600 seconds is the default handed to toInt for the expiry value.
                    timeToExp = StringUtils.toInt(params.get(expKey), 21600);
                    expiration = SnowflakeDateTime.parseWithFormat(params.get(dateKey), "yyyyMMdd'T'HHmmssZ");
                    expiration.addSeconds(timeToExp);
                }
                break;
            case 3: // Google cloud
                if (params.containsKey(googleKey) && params.containsKey(googleExpKey))
                {
                    expKey = googleExpKey;
                    dateKey = googleKey;
                    timeToExp = StringUtils.toInt(params.get(expKey), 21600);
                    expiration = SnowflakeDateTime.parseWithFormat(params.get(dateKey), "yyyyMMdd'T'HHmmssZ");
                    expiration.addSeconds(timeToExp);
                }
                break;
            default:
                // Mock a default URL which expires 6 hours from now
                expiration = SnowflakeDateTime.now();
                expiration.addSeconds(21600);
        }
        return expiration;
    }

    /**
     * Utility method that excludes secret headers when performing a request retry
     * @param req
     */
    private static void excludeSecretHeaders(HttpClient req) {
      req.setRetryFiltering(true);
      req.setRetryExcludedHeaders("AWS_KEY_ID,AWS_SECRET_KEY,AWS_TOKEN,AWS_ID,AWS_KEY,x-amz-security-token,AZURE_SAS_TOKEN");
    }

    /**
     * Encodes the string with StringUtils.toBytes and returns the compressed bytes; finish is
     * called before the buffer is read so the output is complete.
     */
    private static byte[] gzipCompress(String input) throws FunctionException {
      GzipCompressor comp = new GzipCompressor();
      byte[] buf = StringUtils.toBytes(input);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      comp.setLevel(4);
      comp.setStrategy(0);
      comp.setOutput(baos);
      comp.write(buf, 0, buf.length);
      comp.finish();
      return baos.toByteArray();
    }

    private static String readBinaryStream(InputStream is) throws Exception
    {
        int len;
        int totalBuf = 0;
        byte[] buffer = new byte[1024];
        ByteBuffer2 bb2 = new ByteBuffer2();

        // Reading stops at the first read that returns zero or less; the 64 MB cap is checked on
        // the running total, so an oversized stream fails before the rest of it is read.
        while ((len = is.read(buffer, 0, buffer.length)) > 0) {
            totalBuf += len;

            if (totalBuf > 67108864) {
                throw ErrorFactory.create(new MessageBuilder(
                        SqlState.STMT,
                        "The parameter value exceeds the maximum length of 64 MB allowed for the binary type."
                ));
            }

            bb2.append(buffer, 0, len);
        }
        return StringUtils.toHex(bb2.toByteArray(), false);
    }

    private static String resolveFormat(RequestConfig props, SessionState session,
                                        int internalColumnType) throws Exception {
        String formatString = "";

        // Cached per connection id, so the SHOW PARAMETERS query runs only on the first bind that
        // needs it for that connection.
        String paramGroupName = "InputFormats_" + props.getConnectionId();
        ParameterCache cache = props.getParameterCache();
        CachedParameter cp = cache.get(paramGroupName);
        InputFormats inputFormats = null;
        if (cp instanceof InputFormats) {
            inputFormats = (InputFormats) cp;
        }
        else {
            String session_format_query =
                    "SHOW PARAMETERS LIKE '%_INPUT_FORMAT' IN SESSION";

            ResultSet2 r = executeSimpleQuery(session_format_query, props, session);
            String key = null;
            String format = null;
            inputFormats = new InputFormats();
            while (r.next()) {
                // Column 0 holds the parameter name and column 1 its value; rows for other input
                // formats are ignored.
                key = (String) r.getValue(0, Types.VARCHAR);
                format = (String) r.getValue(1, Types.VARCHAR);

                if (StringUtils.equalsIgnoreCase("DATE_INPUT_FORMAT", key)) {
                    inputFormats.setDateFormat(getInputFormat(format, Types.DATE));
                }
                else if (StringUtils.equalsIgnoreCase("TIME_INPUT_FORMAT", key)) {
                    inputFormats.setTimeFormat(getInputFormat(format, Types.TIME));

                }
                else if (StringUtils.equalsIgnoreCase("TIMESTAMP_INPUT_FORMAT", key)) {
                    inputFormats.setTimestampFormat(getInputFormat(format, Types.TIMESTAMP));
                }
            }
            cache.put(paramGroupName, inputFormats);
        }

        // Types other than DATE, TIME and TIMESTAMP get the empty string.
        if (internalColumnType == Types.DATE) {
            formatString = inputFormats.getDateFormat();
        }
        else if (internalColumnType == Types.TIME) {
            formatString = inputFormats.getTimeFormat();
        }
        else if (internalColumnType == Types.TIMESTAMP) {
            formatString = inputFormats.getTimestampFormat();
        }

        return formatString;
    }

    private static String getInputFormat(String format, int sqlType) throws Exception {
        String actualFormatString = format;
        // A value of auto is replaced by a fixed per-type pattern; an explicit format is kept, and
        // both pass through normalizeFractionFormat with a fresh ColumnSpec.
        if (StringUtils.equalsIgnoreCase(format, "auto")) {
            if (sqlType == Types.DATE) {
                actualFormatString = "YYYY-MM-DD";
            }
            else if (sqlType == Types.TIME) {
                actualFormatString = "HH24:MI:SS";
            }
            else if (sqlType == Types.TIMESTAMP) {
                actualFormatString = "YYYY-MM-DD HH24:MI:SS.FF3 TZH:TZM";
            }
        }

        return TemporalConverter.normalizeFractionFormat(actualFormatString, new ColumnSpec());
    }

    private static Hashtable<String, String> parseQueryParams(String urlString) throws FunctionException {
        // Init return variable
        Hashtable<String, String> params = new Hashtable<String, String>();

        // Grab query string from url
        int queryStringIndex = urlString.indexOf('?');

        // Example: a URL ending ?a=1&b=2 gives a=1 and b=2; a URL with no ? gives an empty table.
        String queryString = "";
        if (queryStringIndex != -1)
        {
            // If the queryStringIndex is valid, retrieve the actual query string
            queryString = urlString.substring(queryStringIndex+1);
        }
        else
        {
            // No query string in url, so return an empty HashTable.
            return params;
        }
        String[] queryParams = StringUtils.split(queryString, false, "&");

        // Parse query parameters
        for (String param : queryParams)
        {
            if (!StringUtils.isNullOrEmpty(param))
            {
                // Each pair is URL-decoded before splitting on =, and a later duplicate key
                // overwrites an earlier one.
                String[] kvpair = StringUtils.split(StringUtils.urlDecode(param), false, "=");
                params.put(kvpair[0], kvpair[1]);
            }
        }

        return params;
    }
}
