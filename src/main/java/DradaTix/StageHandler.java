package DradaTix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

/**
 * Common code for stage handling
 */

abstract class StageHandler {
    // stage entry columns
    protected static final String[] stageColumns = {
            "Source",
            "Target",
            "SourceSize",
            "TargetSize",
            "SourceCompression",
            "TargetCompression",
            "Status",
            "Encryption",
            "Message"
    };

    // file entry columns
    protected static final String[] fileColumns = {
            "File",
            "Size",
            "Status",
            "Encryption",
            "Message"
    };

    // utility quote characters
    private static char singleQuote = '\'';
    private static char doubleQuote = '\"';

    // columns of the stage result
    private static final String[] stageProperties = {
            "StageName",
            "IsClientEncrypted",
            "MasterKey"
    };

    // object attributes
    protected Exception exception;

    // the stage entries
    protected List<StageEntry> stageEntries = new ArrayList<StageEntry>();

    /**
     * Constructor
     */
    public StageHandler() {}

    /**
     * Execute the stage operation.
     *
     * @param   insertSql
     *          The INSERT statement of the rows loaded
     *
     * @param   session
     *          The session context
     * @param   copyColumns
     *          The columns of the COPY INTO
     *
     * @throws Exception if an error occurs
     */
    public abstract int executeStage(String insertSql,
                                     SessionContext session,
                                     String[] copyColumns) throws Exception;

    /**
     * Fetch the stage result.
     *
     * @param   statement
     *          The request
     *
     * @return the stage result set
     *
     * @throws Exception if an error occurs
     */
    public abstract ResultSet2 fetchStage(StageDescribeRequest statement) throws Exception;

    /**
     * Fetch the stage result.
     *
     * @param   statement
     *          The stage statement
     *
     * @return the stage result set
     *
     * @throws Exception if an error occurs
     */
    public abstract ResultSet2 fetchRequestStage(StageRequest
                                                              statement) throws Exception;

    /**
     * Close the stage entries.
     *
     */
    public abstract void close();

    /**
     * @return the exception if one was encountered
     */
    public Exception getException() {
        // Null unless an error was recorded.
        return exception;
    }

    /**
     * Add a stage entry.
     *
     * @param source the source
     * @param data the source data.
     *
     * @throws Exception if an error occurs
     */
    public void addEntry(String source,
                         ByteBuffer2 data) throws Exception {
        // Entries are kept in the order they are added.
        stageEntries.add(new StageEntry(source, data));
    }

    /**
     * Is the file compressed
     *
     * @param   name
     *          The file
     *
     * @return true if the file is a compressed type
     */

    protected boolean isCompressedFile(String name) {
        name = StringUtils.getExtension(name);
        // This extension list must match getCompressionType; otherwise a file could count as
        // compressed yet report NONE. The comparison ignores case.
        if (StringUtils.isEqual(name, "GZ", true) ||
                StringUtils.isEqual(name, "BR", true) ||
                StringUtils.isEqual(name, "BZ2", true) ||
                StringUtils.isEqual(name, "ZST", true) ||
                StringUtils.isEqual(name, "ZZ", true))
            return true;

        return false;
    }

    /**
     * Set the value by its column name.
     *
     * @param  name
     *         The column name
     * @param  value
     *         The column value
     * @param  cols
     *         The column names
     * @param  vals
     *         The column values
     *
     */
    public static void setByName(String name,
                                 String value,
                                 String[] cols,
                                 String[] vals) {
        int idx = StringUtils.indexOf(cols, name);
        // Unknown column names are ignored. vals must be at least as long as cols.
        if (idx < 0)
            return;

        vals[idx] = value;
    }

    /**
     * Resolve the stage information from the connection
     * properties.
     *
     * @param   properties
     *          The connection properties
     * @param   settings
     *          The session settings
     * @param   session
     *          The session context
     *
     */

    public static StageInfo resolveStageInfo(RequestConfig properties,
                                             SessionState settings,
                                             SessionContext session) throws Exception {
        StageInfo info = null;

        // Without customstage, a default internal stage is returned that carries only the storage
        // type and default metadata.
        String stage = properties.getProperty("customstage");
        if (!StringUtils.isNullOrEmpty(stage)) {
            info = resolveNamedStage(stage, properties, settings);

            // apply client side encryption for external stage
            if(info.stageType == 2) {
                // Null arguments make applyEncryption take both the type and the key from the
                // connection properties.
                applyEncryption(info, null, null, properties);
            }

            return info;
        }

        // default internal stage
        info = new StageInfo();
        info.storageType = getRegionType(properties, settings);
        info.metadata = StageMetadata.defaults(properties);

        return info;
    }

    /**
     * Resolve the stage information for a stage name.
     *
     * @param   name
     *          The stage name
     * @param   properties
     *          The connection properties
     * @param   settings
     *          The session settings
     *
     */
    public static StageInfo resolveNamedStage(String name,
                                              RequestConfig properties,
                                              SessionState settings) throws Exception {
        // handle stage prefixes '@'
        if (name.startsWith("@"))
            name = name.substring(1);

        // '~' and '%' stages are treated as internal
        if (name.startsWith("~") || name.startsWith("%")) {
            // Names starting with '~' or '%' count as internal without any stage query; only the
            // storage type is looked up.
            StageInfo info = new StageInfo(name);
            info.stageType = 1;
            info.storageType = getRegionType(properties, settings);
            return info;
        }

        // build stage information object
        String storage = null;
        ResultSet2 result = null;
        String type = null;
        String region = null;
        int count = 0;
        StageInfo info = null;

        InformationSchemaQueryBuilder path = NameParser.parse(new RawName(name));
        String requery = showStagesQuery(path);
        // The SHOW STAGES query yields its query id, which selectStagesQuery reads back through
        // RESULT_SCAN.
        String query = QueryExecutor.executeForQueryId(requery, properties, settings);

        info = new StageInfo(name);

        // query the stage type, region and storage
        try {
            query = selectStagesQuery(path, query, properties, settings);
            result = QueryExecutor.executeQuery(query, properties, settings);

            // The values kept are those of the last row. The count check below rejects anything
            // but exactly one row.
            while(result.next()) {
                type = (String)result.getValue(0, Types.VARCHAR);
                region = (String)result.getValue(1, Types.VARCHAR);
                storage = (String)result.getValue(2, Types.VARCHAR);
                ++count;
            }
        }
        finally {
            // close the result set
            if (result != null) {
                result.close();
            }
        }

        // Zero rows means the stage is unknown; more than one means the name matched several
        // stages.
        if (count == 0) {
            throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder()
                    .format("The stage '{0}' doesn't exists.", new Object[] { name } )
                    .build());
        }
        else if (count != 1) {
            throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder()
                    .format("The ambiguous stages '{0}' was found.", new Object[] { name } )
                    .build());
        }

        // set the stage type: 2 external, 1 internal
        if (!StringUtils.isNullOrEmpty(type) &&
                type.toLowerCase().contains("external")) {
            // Stage type codes are 2 for external, when STAGE_TYPE contains "external" in any
            // case, and 1 for internal otherwise.
            info.stageType = 2;
        }
        else {
            info.stageType = 1;
        }

        // get stage metadata
        try {
            // result is reset first so that, if the describe query fails, the finally block does
            // not close the first result set a second time.
            result = null;
            query = describeStageQuery(path);
            result = QueryExecutor.executeQuery(query, properties, settings);

            info.metadata = StageMetadata.parse (result, region, properties, settings);
            // An external stage without a url is rejected before any location is derived from it.
            if ((info.stageType == 2) &&
                    StringUtils.isNullOrEmpty(info.metadata.url))
                throw ErrorFactory.create(new MessageBuilder("The url of stage was missed."));

            // internal stage: use the account region type
            if (info.stageType != 2) {
                info.storageType = getRegionType(properties, settings);
            }
            // external stage: resolve from the storage provider
            // (2 S3, 3 GCS, 1 Azure)
            else {
                // A storage value that matches none of these prefixes leaves storageType
                // unchanged.
                if (StringUtils.startsWith(storage, "s3", true))
                    info.storageType = 2;
                else if (StringUtils.startsWith(storage, "gcs", true))
                    info.storageType = 3;
                else if (StringUtils.startsWith(storage, "azure", true))
                    info.storageType = 1;
            }
        }
        finally {
            // close the result set
            if (result != null) {
                result.close();
            }
        }

        return info;
    }

    /**
     * Resolve the info for the stage request
     *
     * @param request
     *        The stage request
     * @param   properties
     *          The connection properties
     * @param   settings
     *          The session settings
     *
     */
    public static StageInfo resolveRequestStage(StageRequest request,
                                                RequestConfig properties,
                                                SessionState settings) throws Exception {
        // resolve the stage metadata
        StageInfo info = null;
        // Example: target "ST/dir/sub" gives stage name "ST" and path "dir/sub"; target "ST" gives
        // path null.
        String stage = request.getTarget();
        String name = getStageName(stage);
        String path = getStagePath(stage);

        info = resolveNamedStage(name, properties, settings);

        // apply encryption for external stage
        if(info.stageType == 2) {
            // The path location is applied only to external stages.
            applyEncryption(info, request.getExternalStageEncryptionType(), request.getExternalStageMasterKey(), properties);
            // augment stage information with path location
            info = applyStageLocation(path, info, properties);
        }

        return info;
    }

    /**
     * Create a stage handler based on the stage information
     *
     * @param   maxThreads
     *          The number of parallel transfers
     * @param   info
     *          The stage information
     * @param   properties
     *          The connection properties
     * @param   settings
     *          The session settings
     *
     */
    public static StageHandler createHandler(int maxThreads,
                                             StageInfo info,
                                             RequestConfig properties,
                                             SessionState settings) throws Exception {
        return new StageHandlerImpl(maxThreads,
                info,
                properties,
                settings);
    }

    /**
     * List the stage request.
     *
     * @param   request
     *          The stage request
     * @param   properties
     *          The connection properties
     * @param   settings
     *          The session settings
     *
     */
    public static ResultSet2 listStageFiles(StageRequest request,
                                                 RequestConfig properties,
                                                 SessionState settings) throws Exception {
        // get the stage information
        StageInfo info = resolveRequestStage(request, properties, settings);
        // External stages answer from local information. Other stages first query the server,
        // which fills info before the result is built.
        if (info.stageType == 2) {
            return buildStageResult(request.getTarget(), info);
        }

        queryStageInfo(request, properties, settings, info);
        return buildStageResult(request.getTarget(), info);
    }

    /**
     * Compress the input stream without creating a temp file.
     *
     * @param   name
     *          The file name
     * @param   input
     *          The input stream
     *
     * @return the compressed data
     *
     * @throws IOException if an error occurs
     */

    protected static byte[] compressStream(String name,
                                           InputStream input) throws IOException, FunctionException {
        // The whole gzip output is held in memory. Level 4 with no flags is used, and the file
        // name is passed to the compressor.
        GzipCompressor compressor = new GzipCompressor();
        ByteArrayOutputStream result = new ByteArrayOutputStream();

        compressor.setLevel(4);
        compressor.setFlags(0);
        compressor.setOutput(result);
        compressor.setInput(input);
        compressor.setFileName(name);
        compressor.compress();

        return result.toByteArray();
    }

    /**
     * Create a temporary session stage
     *
     * @param   session
     *          The session context
     * @param   properties
     *          The connection properties
     * @param   settings
     *          The session settings
     *
     * @return the name of the new temp stage
     */
    protected static String createTempStage(SessionContext session,
                                            RequestConfig properties,
                                            SessionState settings) throws Exception {
        String uuid;
        String targetDatabase = null;
        String targetSchema = null;

        if (!StringUtils.isNullOrEmpty(settings.getDatabase())){
            targetDatabase = settings.getDatabase();
        }

        if (!StringUtils.isNullOrEmpty(settings.getSchema())){
            targetSchema = settings.getSchema();
        }

        if (QueryExecutor.isOfflineTest(properties)) {
            // Offline tests use a fixed id so the generated SQL is the same on every run.
            // Otherwise the UUID's dashes are turned into underscores.
            uuid = "offlineTests";
        } else {
            uuid = StringUtils.replace(UUID.randomUUID().toString(), "-", "_");
        }

        String tableName = null;
        // With both database and schema set on the session, the stage name stays unqualified.
        // Otherwise the missing parts come from the statement's target table and the name becomes
        // "db"."schema"."BIND_<id>".
        if (!StringUtils.isNullOrEmpty(targetDatabase) && !StringUtils.isNullOrEmpty(targetSchema)){
            tableName = MessageFormatter.format("\"BIND_{0}\"",
                    new String[] {
                            escapeQuotes(uuid, doubleQuote)
                    });
        } else {
            InformationSchemaQueryBuilder path = session.getStatement().getTable();
            if(StringUtils.isNullOrEmpty(targetDatabase)){
                targetDatabase = path.getCatalog();
            }
            if(StringUtils.isNullOrEmpty(targetSchema)){
                targetSchema = path.getSchema();
            }
            tableName = MessageFormatter.format("\"{0}\".\"{1}\".\"BIND_{2}\"",
                    new String[] {
                            escapeQuotes(targetDatabase, doubleQuote),
                            escapeQuotes(targetSchema, doubleQuote),
                            escapeQuotes(uuid, doubleQuote)
                    });
        }

        // A fixed marker is used as NULL_IF when DefaultNullIf is not set. The value is placed
        // into the quoted NULL_IF option as given.
        String NullIf = properties.getProperty("DefaultNullIf");
        if(NullIf == null)
            NullIf = "!@#NIL#@!";

        // create the query
        QueryExecutor.executeQuery(MessageFormatter.format("CREATE TEMPORARY STAGE {0} " +
                        "file_format=( type=csv date_format='YYYY-MM-DD' time_format='HH24:MI:SS' " +
                        "timestamp_format='YYYY-MM-DD HH24:MI:SS.FF3 TZH:TZM' field_optionally_enclosed_by='\\\"' " +
                        "NULL_IF='{1}')",
                new String[] {
                        tableName,
                        NullIf
                }),
                properties,
                settings);

        // The returned name, quotes included, is what prepareStage stores as info.stageName.
        return tableName;
    }

    /**
     * Apply the path location to the stage locations
     *
     * @param   name
     *          The stage name
     * @param   info
     *          The stage information
     * @param   properties
     *          The connection properties
     *
     */
    protected static StageInfo applyStageLocation(String name,
                                                  StageInfo info,
                                                  RequestConfig properties) throws Exception {
        String url = info.metadata.url;

        if (StringUtils.startsWith(url, "s3://", true)) {
            String bucket = url.substring (5, url.indexOf ("/", 5));
            String rest = url.substring (url.indexOf ("/", 5) + 1);

            info.location = bucket;
            info.region = info.metadata.region;

            // With name "x", rest "pre" and rest "pre/" both yield "pre/x".
            if(!StringUtils.isNullOrEmpty(name)){
                if(rest.endsWith("/")){
                    info.path = rest + name;
                }
                else{
                    info.path = rest + "/" + name;
                }
            }
            else {
                info.path = rest;
            }

            // A non-empty path always ends in '/', so "pre/x" becomes "pre/x/".
            if(!StringUtils.isNullOrEmpty(info.path) && !info.path.endsWith("/"))
                info.path += "/";

            info.credentials.put("AWS_ID",
                    properties.getProperty ("externalstageawsaccesskey"));
            info.credentials.put("AWS_SECRET_KEY",
                    properties.getProperty ("externalstageawssecretkey"));
        }
        else if (StringUtils.startsWith(url, "azure://", true)) {
            String host = url.substring("azure://".length());

            String domainHostName = host.substring(0, host.indexOf("."));
            String bucket = host.substring(host.indexOf("/") + 1);

            if(!StringUtils.isNullOrEmpty(name)) {
                if (bucket.endsWith("/")) {
                    bucket += name;
                } else {
                    bucket += "/" + name;
                }
            }

            info.storageAccount = domainHostName;
            // The endpoint is fixed here rather than taken from the url.
            info.endPoint = "blob.core.windows.net";
            info.credentials.put("AZURE_SAS_TOKEN",
                    properties.getProperty ("externalstageazuresastoken"));
            info.location = bucket;
        } else if (StringUtils.startsWith(url, "gcs://", true)) {
            String gcsToken = properties.getProperty("externalstagegcpaccesstoken");
            applyGcsToken(info, url, name, gcsToken);

        }

        return info;
    }

    protected static void applyGcsToken(StageInfo info, String url, String name, String gcsToken) throws Exception {

        // a GCS external stage requires an access token
        if (StringUtils.isNullOrEmpty(gcsToken)) {
            // Unlike S3 and Azure, a missing GCS token fails here instead of storing an empty
            // credential.
            throw ErrorFactory.create(new MessageBuilder("The connection property 'ExternalStageGCPAccessToken' is required when CustomStage uses a GCS external stage."));
        }
        info.credentials.put("GCS_ACCESS_TOKEN", gcsToken);

        info.location = gcsLocation(url, name);
    }

    protected static String gcsLocation(String url, String name) {
        String host = url.substring("gcs://".length());

        int pathIndex = host.indexOf("/");
        String bucket = host;
        String path = "";
        if (pathIndex >= 0) {
            bucket = host.substring(0, pathIndex);
            // A url that ends right after the bucket's '/' leaves path empty.
            if (pathIndex + 1 < host.length()) {
                path = host.substring(pathIndex + 1);
            }
        }

        if(!StringUtils.isNullOrEmpty(name)) {
            if(StringUtils.isNullOrEmpty(path)) {
                path = name;
            }
            else if (path.endsWith("/")) {
                path += name;
            } else {
                path += "/" + name;
            }
        }

        if(StringUtils.isNullOrEmpty(path)) {
            return bucket;
        }

        return bucket+"/"+path;
    }

    /**
     * Execute the stage information query request
     *
     * @param   request
     *          The stage request
     * @param   properties
     *          The connection properties
     * @param   settings
     *          The session settings
     * @param   info
     *          The stage information
     *
     */
    protected static void queryStageInfo(StageRequest request,
                                         RequestConfig properties,
                                         SessionState settings,
                                         StageInfo info) throws Exception {
        // build the request
        String query = StringUtils.escapeJson(request.describe(), false);
        String url = properties.getProperty("url");
        // The url property must be set and non-empty. A single '/' is added when missing so the
        // request path joins cleanly.
        if (url.charAt(url.length() - 1) != '/') {
            url += '/';
        }

        StringBuilder sb = new StringBuilder();
        sb.append(url).append("queries/v1/query-request").append("?");

        // Each request carries a fresh requestId.
        String uuid = UUID.randomUUID().toString();

        sb.append("requestId=").append(uuid);

        String body = QueryExecutor.buildRequestBody(QueryExecutor.buildParameters(query,
                null,
                QueryExecutor.isOfflineTest(properties)));

        String response = QueryExecutor.postRequest(sb.toString(),
                body,
                "application/json",
                properties,
                settings);

        parseStageInfo(response, info);
    }

    /**
     * Request the stage information for putting a file
     *
     * @param   name
     *          The file name
     * @param   info
     *          The stage information
     * @param   properties
     *          The connection properties
     * @param   settings
     *          The session settings
     *
     */
    protected static void putStageFile(String name,
                                       StageInfo info,
                                       RequestConfig properties,
                                       SessionState settings) throws Exception {
        String url = properties.getProperty("url");

        if (url.charAt(url.length() - 1) != '/') {
            url += '/';
        }

        // The target is "@" + the re-quoted stage root + "/" + name.
        info.target = "@" + getStageRoot(info.stageName) + "/" + name;

        String target = info.target;
        // GCS stages target the stage root
        if (info.storageType == 3) {
            target = "@" + getStageRoot(info.stageName);
        }

        // The PUT declares the upload as already gzip-compressed with auto_compress off. Only the
        // stage information in its response is used here.
        String query = StringUtils.escapeJson(MessageFormatter.format("PUT 'file://dummy' '{0}' overwrite=true auto_compress=false source_compression=gzip",
                target), false);

        StringBuilder sb = new StringBuilder();
        sb.append(url).append("queries/v1/query-request").append("?");

        String uuid = UUID.randomUUID().toString();

        sb.append("requestId=").append(uuid);

        String request = QueryExecutor.buildRequestBody(QueryExecutor.buildParameters(query,
                null,
                QueryExecutor.isOfflineTest(properties)));

        String response = QueryExecutor.postRequest(sb.toString(),
                request,
                "application/json",
                properties,
                settings);

        parseStageInfo(response, info);
    }

    /**
     * Generate the body for the COPY INTO query and execute it
     *
     * @param   stage
     *          The stage name
     * @param   path
     *          The stage file path
     * @param   types
     *          The column types
     * @param   context
     *          The statement context
     * @param   properties
     *          The connection properties
     * @param   settings
     *          The connection settings
     *
     * @return the copy result
     *
     */
    protected static ChunkResultSet buildCopyIntoQuery(String stage,
                                                   String path,
                                                   String[] types,
                                                   StatementContext context,
                                                   RequestConfig properties,
                                                   SessionState settings)
            throws Exception
    {
        StringBuilder sb = new StringBuilder();
        SqlQueryBuilder builder = new SqlQueryBuilder();
        InformationSchemaQueryBuilder table = context.getTable();
        InformationSchemaQueryBuilder name = NameParser.parse(new RawName(stage));
        ColumnList list = null;
        ExpressionList columns = context.getValues();
        String fields = null;

        // generate the field list
        if (columns.size() > 0) {
            fields = builder.columnList(columns);
        }
        else {
            int length = 0;

            StringBuilder fieldSb = new StringBuilder();
            list = ConfigReader.getColumns(properties, table.getCatalog(),
                    table.getSchema(),
                    table.getName());
            length = list.getCount();

            for (int i=0; i<length; ++i) {
                fieldSb.append(builder.getQuoter().quote(list.getName(i)));
                if ((i+1) < length)
                    fieldSb.append(", ");
            }
            fields = fieldSb.toString();
        }

        // generate the select list
        StringBuilder selectFieldSb = new StringBuilder();
        // There is one positional reference per type, so three types give "$1, $2, $3". The count
        // comes from types, not from the field list, so the two are expected to line up.
        for(int index = 0; index < types.length; ++index){
            selectFieldSb.append("$").append(index + 1);
            if((index + 1) < types.length)
                selectFieldSb.append(", ");
        }

        // The stage reference sits inside single quotes, so both the qualified stage name and the
        // path are single-quote escaped.
        sb.append("COPY INTO ")
                .append(builder.quoteTableName(table))
                .append("(").append(fields).append(")")
                .append(" ")
                .append("FROM ")
                .append("(")
                .append("SELECT ")
                .append(selectFieldSb)
                .append(" ")
                .append("FROM ")
                .append("'@")
                .append(escapeQuotes(builder.quoteQualifiedName(InformationSchemaQueryBuilder.of(name.getCatalog(), name.getSchema(), name.getName()).getQualifiedName()), singleQuote))
                .append("/")
                .append(escapeQuotes(path, singleQuote))
                .append("')");

        return (ChunkResultSet)QueryExecutor.executeWithParams(sb.toString(), properties, settings, null, null, null);
    }

    /**
     * Initialize stage request and data
     *
     * @param   session
     *          The session context
     * @param   info
     *          The stage information
     * @param   properties
     *          The connection properties
     * @param   settings
     *          The session settings
     *
     */
    protected static String prepareStage(SessionContext session,
                                         StageInfo info,
                                         RequestConfig properties,
                                         SessionState settings)
            throws Exception
    {
        String filename=null;
        // Offline tests use a fixed file name; otherwise each call gets a new UUID.
        if (QueryExecutor.isOfflineTest(properties)) {
            filename="offlineTests";
        } else {
            filename=UUID.randomUUID().toString();
        }

        // a temp stage (3) is created first
        if (info.stageType == 3) {
            info.stageName = createTempStage(session, properties, settings);
        }

        // Internal and temp stages get their location from the server's PUT response. External
        // stages compute it locally from the url.
        if ((info.stageType == 1) ||
                (info.stageType == 3)) {
            putStageFile(filename, info, properties, settings);
        }
        else {
            applyStageLocation(filename, info, properties);
        }

        return filename;
    }

    /**
     * Parse the stage information from the query response
     *
     * @param   response
     *          The request response
     * @param   info
     *          The stage information
     *
     */
    protected static void parseStageInfo(String response,
                                         StageInfo info) throws Exception {
        // for error response, throw the exception
        Exception e = QueryExecutor.getResponseError(response);
        // A server error response is thrown before any JSON is parsed. The success flag below is
        // checked only on a non-error response.
        if (e != null) {
            throw e;
        }

        JsonPathReader reader = new JsonPathReader ();
        reader.setInput(response);

        reader.config("StringProcessingOptions=3");

        reader.setStrict(true);
        reader.parse();

        reader.setPath("/json/success");
        // success must read as true. A missing or false flag throws with the server message as the
        // error text.
        if (!StringUtils.toBoolean(reader.getText(), false)) {
            reader.setPath("/json/message");
            throw ErrorFactory.create(new MessageBuilder(reader.getText()));
        }

        // get the encryption material node type: 0 object, 1 array
        reader.setPath("/json/data/encryptionMaterial");
        // Node type 0 is a single object and yields one map. Type 1 is an array and yields one map
        // per element. Any other type leaves encryptionMaterials as it was.
        int type = reader.getNodeType();

        if (type == 0) {
            info.encryptionMaterials = new Hashtable[1];
            info.encryptionMaterials[0] = new Hashtable();

            for (int index=0; index<reader.getChildCount(); ++index) {
                String key = reader.getChildName(index);
                String val = StringUtils.stripQuotes(reader.getChildText(index), true);

                // Entries with an empty key or value are dropped rather than stored.
                if (!StringUtils.isNullOrEmpty(key) && !StringUtils.isNullOrEmpty(val)) {
                    info.encryptionMaterials[0].put(key, val);
                }
            }
        }
        else if (type == 1) {
            int size = reader.getChildCount();
            info.encryptionMaterials = new Hashtable[size];

            for (int index=0; index<size; ++index) {
                // Array element paths are 1-based, so element index 0 is read from "[1]".
                reader.setPath("/json/data/encryptionMaterial/[" + (index + 1) + "]");
                info.encryptionMaterials[index] = new Hashtable();

                for (int inner=0; inner<reader.getChildCount(); ++inner) {
                    String key = reader.getChildName(inner);
                    String val = StringUtils.stripQuotes(reader.getChildText(inner), true);

                    if (!StringUtils.isNullOrEmpty(key) && !StringUtils.isNullOrEmpty(val)) {
                        info.encryptionMaterials[index].put(key, val);
                    }
                }
            }
        }

        // get the location
        reader.setPath("/json/data/stageInfo/location");
        info.location = StringUtils.stripQuotes(reader.getText(), true);

        // get the location type
        reader.setPath("/json/data/stageInfo/locationType");
        info.locationType = StringUtils.stripQuotes(reader.getText(), true);

        // set the stage resolved type: 1 Azure, 2 S3, 3 GCS
        if (StringUtils.equalsIgnoreCase(info.locationType, "Azure")) {
            info.storageType = 1;
        }
        else if (StringUtils.equalsIgnoreCase(info.locationType, "S3")) {
            info.storageType = 2;
        }
        else if (StringUtils.equalsIgnoreCase(info.locationType, "GCS")) {
            info.storageType = 3;
        }

        // get the region
        reader.setPath("/json/data/stageInfo/region");
        info.region = StringUtils.stripQuotes(reader.getText(), true);

        // get the storage account if any
        reader.setPath("/json/data/stageInfo/storageAccount");
        info.storageAccount = StringUtils.stripQuotes(reader.getText(), true);

        // get the endpoint
        reader.setPath("/json/data/stageInfo/endPoint");
        info.endPoint = StringUtils.stripQuotes(reader.getText(), true);

        // get the creds objects
        reader.setPath ("/json/data/stageInfo/creds");

        // trim any quotations if present
        for (int index=0; index<reader.getChildCount(); ++index) {
            String key = reader.getChildName (index);
            String val = StringUtils.stripQuotes (reader.getChildText(index), true);
            if (!StringUtils.isNullOrEmpty(key) && !StringUtils.isNullOrEmpty(val)) {
                info.credentials.put(key, val);
            }
        }

        // location is copied here because the S3 branch overwrites info.location with the bucket
        // only. Azure keeps the whole location as path, and GCS leaves path as it was.
        String locationValue=info.location;
        if(StringUtils.equalsIgnoreCase(info.locationType,"AZURE"))
            info.path=locationValue;
        else if(StringUtils.equalsIgnoreCase(info.locationType,"S3"))
        {
            // The S3 location is bucket plus an optional prefix. It is split so that location
            // keeps only the bucket and path keeps the prefix with a trailing '/'. Example:
            // "bkt/a/b" gives location "bkt" and path "a/b/"; "bkt" alone gives path "".
            int idx=locationValue.indexOf("/");
            if(idx>=0)
            {
                info.path=locationValue.substring (locationValue.indexOf ("/") + 1);
                info.location=locationValue.substring (0, locationValue.indexOf ("/"));
                if(!info.path.endsWith("/"))
                    info.path=info.path + "/";
            }
            else
            {
                info.path="";
                info.location=locationValue;
            }
        }

        // These flags are only set when present in the response; otherwise the values already on
        // info stay.
        if(reader.hasPath("/json/data/clientShowEncryptionParameter"))
        {
            reader.setPath("/json/data/clientShowEncryptionParameter");
            info.showEncryptionParameter=StringUtils.toBoolean(reader.getText(), false);
        }

        if(reader.hasPath("/json/data/stageInfo/isClientSideEncrypted"))
        {
            reader.setPath("/json/data/stageInfo/isClientSideEncrypted");
            info.clientSideEncrypted=StringUtils.toBoolean(reader.getText(), false);
        }

        if(reader.hasPath("/json/data/src_locations"))
        {
            reader.setPath("/json/data/src_locations");
            int count=reader.getChildCount();
            info.sourceLocations=new String[count];
            for(int i=0;i<count;i++)
            {
                // Same 1-based element paths as for encryptionMaterial.
                reader.setPath("/json/data/src_locations/[" + (i+1) + "]");
                info.sourceLocations[i]=reader.getText();
            }
        }
    }

    /**
     * @param   path
     *          The object name
     *
     * @return the show stages query
     */
    protected static String showStagesQuery (InformationSchemaQueryBuilder path) {
        StringBuilder sb = new StringBuilder();
        sb.append("SHOW STAGES IN ");
        SqlQueryBuilder builder = new SqlQueryBuilder();

        // The scope narrows with what is known. Neither part gives ACCOUNT; schema only gives
        // SCHEMA "s"; catalog only gives DATABASE "c"; both give SCHEMA "c"."s".
        if (StringUtils.isNullOrEmpty(path.getCatalog())) {
            if (StringUtils.isNullOrEmpty(path.getSchema())) {
                sb.append("ACCOUNT");
            }
            else {
                sb.append("SCHEMA ").append(builder.getQuoter().quote(path.getSchema()));
            }
        }
        else {
            if (StringUtils.isNullOrEmpty(path.getSchema())) {
                sb.append("DATABASE ").append(builder.getQuoter().quote(path.getCatalog()));
            }
            else {
                sb.append("SCHEMA ")
                        .append(builder.getQuoter().quote(path.getCatalog()))
                        .append(".")
                        .append(builder.getQuoter().quote(path.getSchema()));
            }
        }

        return sb.toString();
    }

    /**
     * Return the describe stage query
     *
     * @param   path
     *          The object name
     *
     * @return the describe stage query
     */
    protected static String describeStageQuery(InformationSchemaQueryBuilder path) {
        SqlQueryBuilder builder = new SqlQueryBuilder();
        StringBuilder sb = new StringBuilder();

        sb.append("DESCRIBE STAGE ");

        // A catalog is assumed to come with a schema; the name is then written as three quoted
        // parts.
        if (!StringUtils.isNullOrEmpty(path.getCatalog())) {
            sb.append(builder.getQuoter().quote(path.getCatalog()))
                    .append(".")
                    .append(builder.getQuoter().quote(path.getSchema()))
                    .append(".")
                    .append(builder.getQuoter().quote(path.getName()));
        }
        else if (!StringUtils.isNullOrEmpty(path.getSchema())) {
            sb.append(builder.getQuoter().quote(path.getSchema()))
                    .append(".")
                    .append(builder.getQuoter().quote(path.getName()));
        }
        else {
            sb.append(builder.getQuoter().quote(path.getName()));
        }

        return sb.toString();
    }

    /**
     * Return the stage region type
     *
     * @param   properties
     *          The connection properties
     * @param   settings
     *          The session settings
     *
     * @return the StageInfo region type
     */
    protected static int getRegionType(RequestConfig properties,
                                       SessionState settings) throws Exception {
        String query = "SELECT CURRENT_REGION() AS REGION";
        int result = 0;

        // query the region type
        ResultSet2 rp = QueryExecutor.executeQuery(query, properties, settings);

        // With no row returned, the method returns 0, which matches none of the storage codes.
        if(rp.next()) {
            String region = (String)rp.getValue(0, Types.VARCHAR);
            rp.close();
            // A region with two dot-separated parts is matched on the second part; a region
            // without a dot is matched whole. Example: "X.AWS_Y" is matched on "AWS_Y". The codes
            // match parseStageInfo: 1 Azure, 2 S3, 3 GCS.
            String[] fields = StringUtils.split(region, true, ".");
            String csp = null;

            // use the part after the dot when the region has two parts
            if (fields.length == 2)
                csp = fields[1];
            else
                csp = region;

            // 2 S3, 1 Azure, 3 GCS
            if (StringUtils.startsWith(csp, "AWS", true))
                result = 2;
            else if (StringUtils.startsWith(csp, "AZURE", true))
                result = 1;
            else if (StringUtils.startsWith(csp, "GCP", true))
                result = 3;
            else
                throw ErrorFactory.create(new MessageBuilder("Unknown region from Snowflake."));
        }

        return result;
    }

    /**
     * Build the query that selects the type, region and url of a stage
     *
     * @param   path
     *          The stage object name
     * @param   showResultId
     *          The result scan id from the show stages
     * @param   properties
     *          The connection properties
     * @param   settings
     *          The session settings
     *
     * @return the stage query
     */
    protected static String selectStagesQuery(InformationSchemaQueryBuilder path,
                                              String showResultId,
                                              RequestConfig properties,
                                              SessionState settings)
            throws Exception
    {
        // The LEFT OUTER JOIN keeps a row from STAGES even when the SHOW STAGES result has no
        // matching row; url is then null.
        StringBuilder sb = new StringBuilder();
        // Without a catalog in the name, the session database is used to find the STAGES view.
        String dbname = StringUtils.isNullOrEmpty(path.getCatalog()) ? settings.getDatabase() : path.getCatalog();

        // query for the stage output
        sb.append("SELECT ")
                .append("\"STAGES\".\"STAGE_TYPE\", ")
                .append("              \"STAGES\".\"STAGE_REGION\", ")
                .append("              \"SHOWS\".\"url\" ")
                .append("       FROM ")
                .append(QueryExecutor.qualifiedTableName(dbname, "STAGES", "STAGES"))
                .append(" ").append("LEFT OUTER JOIN TABLE(RESULT_SCAN('")
                .append(showResultId)
                .append("')) AS \"SHOWS\" ")
                .append("ON \"STAGES\".\"STAGE_CATALOG\" = \"SHOWS\".\"database_name\" ")
                .append("AND \"STAGES\".\"STAGE_SCHEMA\" = \"SHOWS\".\"schema_name\" ")
                .append("AND \"STAGES\".\"STAGE_NAME\" = \"SHOWS\".\"name\" ");

        StringBuilder conditionSb = new StringBuilder();

        // build the conditions
        if(!StringUtils.isNullOrEmpty(path.getCatalog())) {
            conditionSb.append("\"STAGE_CATALOG\" = '")
                    .append(escapeQuotes(path.getCatalog(), singleQuote))
                    .append("' ");
        }

        if (!StringUtils.isNullOrEmpty(path.getSchema())) {
            if (conditionSb.length() > 0)
                conditionSb.append("AND ");

            conditionSb.append("\"STAGE_SCHEMA\" = '")
                    .append(escapeQuotes(path.getSchema(), singleQuote))
                    .append("' ");
        }

        // STAGE_NAME is always filtered. Catalog and schema are filtered only when given, and all
        // conditions are joined by AND.
        if (conditionSb.length() > 0)
            conditionSb.append("AND ");

        conditionSb.append("\"STAGE_NAME\" = '")
                .append(escapeQuotes(path.getName(), singleQuote))
                .append("'");

        sb.append("WHERE ").append(conditionSb);
        return sb.toString();
    }

    /**
     * Remove the stage file
     *
     * @param   name
     *          The file name
     * @param   info
     *          The stage information
     * @param   properties
     *          The connection properties
     * @param   settings
     *          The connection settings
     *
     */
    protected static void removeStageFile(String name,
                                          StageInfo info,
                                          RequestConfig properties,
                                          SessionState settings)
            throws Exception
    {
        StringBuilder sb = new StringBuilder();

        if (info.stageType == 2) {
            String file = name.substring(info.metadata.url.length());
            if (file.startsWith("/"))
                file = file.substring(1);

            sb.append(getStageRoot(info.stageName));
            if (sb.charAt(sb.length() - 1) != '/')
                sb.append("/");

            sb.append(file);
        }
        else {
            String match = name.toLowerCase();
            InformationSchemaQueryBuilder path = NameParser.parse(new RawName(info.stageName));
            // Names that do not contain the stage name, compared ignoring case, are left alone and
            // no query runs.
            if (!match.contains(path.getName().toLowerCase()))
                return;

            // Only the length of the stage name is used, so name is expected to begin with it.
            String file = name.substring(path.getName().length());
            if (file.startsWith("/"))
                file = file.substring(1);

            sb.append(getStageRoot(info.stageName));
            if (sb.charAt(sb.length() - 1) != '/')
                sb.append("/");

            sb.append(file);
        }

        // The whole path is single-quote escaped because it sits inside '@...'.
        String query = MessageFormatter.format("REMOVE '@{0}'",
                escapeQuotes(sb.toString(), singleQuote));

        QueryExecutor.executeQuery(query, properties, settings);
    }

    /**
     * Return the compression type of the file from its extension
     *
     * @return the compression type
     */
    protected static String getCompressionType(String file) throws Exception {
        file = StringUtils.getExtension(file);
        if (StringUtils.isEqual(file, "GZ", true))
            return "GZIP";
        else if (StringUtils.isEqual(file, "BR", true))
            return "BROTLI";
        else if (StringUtils.isEqual(file, "BZ2", true))
            return "BZIP2";
        else if (StringUtils.isEqual(file, "ZST", true))
            return "ZSTD";
        else if (StringUtils.isEqual(file, "ZZ", true))
            return "DEFLATE";

        // Any other extension, or none at all, gives "NONE".
        return "NONE";
    }

    // return the stage root
    private static String getStageRoot(String stage) throws Exception {
        // The stage name is parsed and re-quoted part by part so the root can follow '@' in SQL.
        SqlQueryBuilder builder = new SqlQueryBuilder();
        InformationSchemaQueryBuilder name = NameParser.parse(new RawName(stage));

        return builder.quoteQualifiedName(InformationSchemaQueryBuilder.of(name.getCatalog(), name.getSchema(), name.getName()).getQualifiedName());
    }

    // escape quotes
    private static String escapeQuotes(String value, char quote) {
        // Null and empty both become "". Each quote character is doubled: "a'b" escaped with a
        // single quote gives "a''b".
        if (StringUtils.isNullOrEmpty(value))
            return "";

        StringBuilder sb = new StringBuilder();
        for (int index=0; index<value.length(); ++index) {
            char val = value.charAt (index);
            if (val == quote)
                sb.append (quote);
            sb.append (val);
        }

        return sb.toString();
    }

    // apply encryption parameters for external non-GCS stages
    private static void applyEncryption(StageInfo info,
                                        String encryptType,
                                        String key,
                                        RequestConfig properties)
        throws Exception
    {
        // Only external stages on S3 or Azure are touched; internal and GCS stages keep their
        // encryption settings.
        if(info.stageType != 2 || info.storageType == 3){
            return;
        }
        // The request value wins and the connection property is the fallback, for the type here
        // and for the key below.
        if(StringUtils.isNullOrEmpty(encryptType)){
            encryptType = properties.getProperty("externalstageencryptiontype");
        }
        // Any value other than CSE, compared ignoring case and including no value, turns
        // client-side encryption off and drops any materials.
        if(!StringUtils.equalsIgnoreCase(encryptType, "CSE")){
            info.clientSideEncrypted = false;
            info.encryptionMaterials = null;
            return;
        }

        if(StringUtils.isNullOrEmpty(key)){
            key = properties.getProperty("externalstagemasterkey");
        }
        if(StringUtils.isNullOrEmpty(key)){
            throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder()
                    .message("The connection property 'ExternalStageMasterKey' is required when ExternalStageEncryptionType is 'CSE'.")
                    .build());
        }
        info.clientSideEncrypted = true;
        // The key is stored in slot 0; other slots and other entries in slot 0 are kept.
        if(info.encryptionMaterials == null || info.encryptionMaterials.length == 0){
            info.encryptionMaterials = new Hashtable[1];
        }
        if(info.encryptionMaterials[0] == null){
            info.encryptionMaterials[0] = new Hashtable();
        }
        info.encryptionMaterials[0].put("queryStageMasterKey", key);
    }

    // build a result set for the stage info
    private static ResultSet2 buildStageResult(String stageName, StageInfo info) {
        List<String[]> rows = new ArrayList<String[]>();
        String key = null;

        // The key column stays null unless slot 0 holds a master key.
        if(info.encryptionMaterials != null && info.encryptionMaterials.length > 0 && info.encryptionMaterials[0] != null && info.encryptionMaterials[0].containsKey("queryStageMasterKey")){
            key = info.encryptionMaterials[0].get("queryStageMasterKey");
        }

        // The row values follow the column order of stageProperties.
        rows.add(new String[]{
                stageName,
                StringUtils.valueOf(info.clientSideEncrypted),
                key
        });
        return new RowResultSet(stageProperties, rows);
    }

    // get the input stage name
    private static String getStageName(String stage){
        // Null or empty input is returned as given.
        if(StringUtils.isNullOrEmpty(stage)){
            return stage;
        }
        int index = stage.indexOf("/");
        if(index < 0){
            return stage;
        }
        return stage.substring(0, index);
    }

    // get the stage path
    private static String getStagePath(String stage){
        if(StringUtils.isNullOrEmpty(stage)){
            return null;
        }
        int index = stage.indexOf("/");
        // No '/' or a trailing '/' with nothing after it both yield null.
        if(index < 0 || (index+1) >= stage.length()){
            return null;
        }
        return stage.substring(index+1);
    }
}
