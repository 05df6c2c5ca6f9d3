package DradaTix;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class SessionProperties extends RequestConfig {
    private Hashtable properties = new Hashtable();
    private SessionState session;
    private BindFormatter dateTimeFormatter;
    private BindFormatter sourceFormatter;
    private BindFormatter defaultFormatter;
    private String queryIdHeader = "Q-Id";
    /** The connection these properties were opened with. */
    DatabaseConnection connection;


    public  SessionProperties(Hashtable properties,
                              SessionState session) {
        // The given table is used as is, so its keys must already be lowercase for getProperty to
        // find them.
        this.properties = properties;
        this.session = session;
    }

    /**
     * Gets the connection string.
     */
    public String getConnectionString() {
        return null;
    }

    /**
     * Gets the URL for this session.
     */
    public String getUrl() {
        return null;
    }

    /**
     * All properties names
     */
    public List<String> getPropertyNames() {
        List<String> names = new ArrayList<>();
        // Keys come back as stored, so in lowercase, and in no defined order.
        Enumeration<String> keys = properties.keys();
        while (keys.hasMoreElements()) {
            names.add(keys.nextElement());
        }
        return names;
    }

    /**
     * The statement handle for this session.
     */
    public StatementHandle getStatement() {
        throw new RuntimeException("Not implemented");
    }

    /**
     * The statement handle requested through SHOW/DESCRIBE.
     */
    public StatementHandle getDescribeStatement() {
        throw new RuntimeException("Not implemented");
    }

    /**
     * The current transaction context
     */
    public TransactionHandle getTransaction() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public DatabaseConnection getConnection(boolean create) throws Exception {
        // The create flag has no effect; the field is returned as set, possibly null.
        return connection;
    }


    /**
     * Gets the value of the property corresponding to the specified name.
     */
    @Override
    public String getProperty(String name) {
        // Names are lowercased before lookup, so case does not matter; a null name throws
        // NullPointerException.
        return (String) this.properties.get(name.toLowerCase());
    }

    /**
     * Sets the property unless it is already present.
     */
    @Override
    public Object setProperty(String name, String value) {
        // An existing value is never overwritten and is returned unchanged; a new entry returns
        // null from put. Hashtable rejects a null value with NullPointerException.
        return this.properties.containsKey(name.toLowerCase()) ? this.properties.get(name.toLowerCase()) : this.properties.put(name.toLowerCase(), value);
    }

    /**
     * Create column metadata list
     */
    public ColumnMetadata[] getColumns(String catalog, String schema, String table) throws Exception {
        throw new Exception("Not implemented");
    }

    public ColumnMetadata[] listColumns(String catalog, String schema, String table) throws Exception {
        throw new Exception("Not implemented");
    }

    /**
     * Create column metadata list
     */
    public ColumnMetadata[] getColumnMetadata(String catalog, String schema, String table) throws Exception {
        throw new Exception("Not implemented");
    }

    /**
     * Gets the configuration setting for the specified key.
     *
     * @return null if not found
     */
    public Object getConfig(ConfigKey key) {
        return null;
    }

    /**
     * Name of the query Id header
     */
    public String getQueryIdHeader() {
        return this.queryIdHeader;
    }

    /**
     * Add a listener to the connection
     */
    public void addListener(EventListener listener) {
    }

    /**
     * Execute a query
     */
    public QueryResult executeQuery(QueryRequest request) {
        return null;
    }

    /**
     * A handle used for meta queries
     */
    public MetadataHandle getMetadataHandle() throws Exception {
        throw new RuntimeException("Not implemented");
    }

    /**
     * A global list of warnings
     */
    public WarningList getWarnings() {
        throw new RuntimeException("Not implemented");
    }

    /**
     * The time response handler
     */
    public TimerHandle getTimer() {
        throw new RuntimeException("Not implemented");
    }

    /**
     * The cache manager for this session
     */
    public CacheHandle getCache() {
        throw new RuntimeException("Not implemented");
    }

    /**
     * An object for sessions.
     */
    public Object getObject(Class type) {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Writes a line to the log file with formatting.
     */
    public void log(int module, LogLevel severity, String message, Object... args) {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Execute a query
     */
    public Hashtable<String, ColumnList> executeColumnQuery(QueryRequest request) throws Exception {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Get the context of the connection
     */
    public ContextHandle getContext() {
        throw new RuntimeException("Not implemented");
    }

    public int getId() {
        throw new RuntimeException("Not implemented");
    }


    /**
     * All properties
     */
    public RequestConfig getConnectionProperties() {
        throw new RuntimeException("Not implemented");
    }

    /**
     * A handle on the current cursor object, if any
     */
    public CursorHandle getCursor() {
        throw new RuntimeException("Not implemented");
    }

    /**
     * A logger for this session
     */
    @Override
    public SessionLogger getLogger() {
        // Without a session, the default logger is used.
        if (this.session == null) return LoggerFactory.getDefault();
        else return this.session.getLogger();
    }

    /**
     * Returns the client formatter, created on first use.
     */
    public BindFormatter getClientFormatter() {
        // Properties are read only on first use, so later property changes do not reach an already
        // built formatter.
        if (this.dateTimeFormatter == null) {
            this.dateTimeFormatter = BindFormatter.FACTORY.create();
            // getProperty lowercases the names, so the mixed-case keys here match lowercase
            // entries.
            this.dateTimeFormatter.setUseGmtForDates(this.getBoolean("UseGMTForDates", false));
            this.dateTimeFormatter.setReportsGmtTime(this.getBoolean("ReportsGMTTime", false));
            // The client defaults ReportsGMTTime to false, while the server formatter defaults it
            // to true.
            this.dateTimeFormatter.setConvertDateTimeToGmt(this.getBoolean("convertdatetimetogmt", false));
            // If "Current" cannot be resolved, the failure is swallowed and this call sets no time
            // zone.
            try { this.dateTimeFormatter.setTimeZone(BindFormatter.parseTimeZone("Current")); } catch (Exception e) { }
            String dateTimeFormat = this.getProperty("DateTimeStringFormat");
            // A missing or empty property falls back to the default pattern; the same holds for
            // the date and time formats below.
            if (StringUtils.isNullOrEmpty(dateTimeFormat)) dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
            this.dateTimeFormatter.setDateTimeFormat(dateTimeFormat);

            String dateFormat = this.getProperty("DateStringFormat");
            if (StringUtils.isNullOrEmpty(dateFormat)) dateFormat = "yyyy-MM-dd";
            this.dateTimeFormatter.setDateFormat(dateFormat);

            String timeFormat = this.getProperty("TimeStringFormat");
            if (StringUtils.isNullOrEmpty(timeFormat)) timeFormat = "HH:mm:ss.fff";
            this.dateTimeFormatter.setTimeFormat(timeFormat);
            this.dateTimeFormatter.setPreferredDateFormats(new String[0]);
            this.dateTimeFormatter.setMode(BindFormatter.Mode.Client);
            this.dateTimeFormatter.setBooleanAsBit(Boolean.valueOf(this.getBoolean("BooleanAsBit", false)));
        }
        return this.dateTimeFormatter;
    }

    /**
     * Returns the source (server) formatter, created on first use.
     */
    public BindFormatter getServerFormatter() {
        if (this.sourceFormatter == null) {
            this.sourceFormatter = BindFormatter.FACTORY.create();
            this.sourceFormatter.setUseGmtForDates(this.getBoolean("UseGMTForDates", false));
            this.sourceFormatter.setConvertDateTimeToGmt(this.getBoolean("convertdatetimetogmt", false));
            this.sourceFormatter.setReportsGmtTime(this.getBoolean("ReportsGMTTime", true));
            // When the property is absent, the array holds a single null entry.
            this.sourceFormatter.setPreferredDateFormats(new String[]{this.getProperty("PreferredDateFormats")});
            if (!StringUtils.isNullOrEmpty(this.getProperty("SourceDatetimeStringFormat"))) {
                this.sourceFormatter.setDateTimeFormat(this.getProperty("SourceDatetimeStringFormat"));
            } else {
                this.sourceFormatter.setDateTimeFormat("yyyy-MM-dd'T'HH:mm:ss.fffzzz");
            }
            // The server date format is fixed; DateStringFormat affects only the client formatter.
            this.sourceFormatter.setDateFormat("yyyy-MM-dd");
            this.sourceFormatter.setReplaceInvalidDatesWithNull(this.getBoolean("replaceinvaliddateswithnull", false));
            this.sourceFormatter.setReplaceInvalidValuesWithNull(this.getBoolean("ReplaceInvalidValuesWithNull", false));
            this.sourceFormatter.setMode(BindFormatter.Mode.Server);
            // The scale defaults to 3 when the property is missing or cannot be parsed.
            this.sourceFormatter.setDefaultTimestampScale(this.getInt("defaulttimestampscale", 3));
            this.sourceFormatter.setEmptyDateValue(StringUtils.defaultIfEmpty(this.getProperty("EmptyDateValue"), null));

        }
        return this.sourceFormatter;
    }

    /**
     * Returns the default formatter, created on first use.
     */
    public BindFormatter getDefaultFormatter() {
        if (this.defaultFormatter == null) {
            defaultFormatter = BindFormatter.FACTORY.create();
        }
        return this.defaultFormatter;
    }

    @Override
    public boolean getBoolean(String name, boolean defaultValue) {
        // Parse failures return the default instead of propagating; getInt below does the same.
        try {
            return StringUtils.toBoolean(getProperty(name), defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @Override
    public int getInt(String name, int defaultValue) {
        try {
            return StringUtils.toInt(getProperty(name), defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Gets the configuration setting for the specified key.
     */
    public Object getConfigValue(ConfigKey key) {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Gets the configuration setting for the specified key.
     */
    public String getConfigString(ConfigKey key, String defaultValue) {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Gets the configuration setting for the specified key.
     */
    public String[] getConfigStrings(ConfigKey key, String[] defaultValue) {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Gets the configuration setting for the specified key.
     */
    public boolean getConfigBoolean(ConfigKey key, boolean defaultValue) {
        // Every key yields the caller's default.
        return defaultValue;
    }

    /**
     * Gets the configuration setting for the specified key.
     */
    public int getConfigInt(ConfigKey key, int defaultValue) {
        throw new RuntimeException("Not implemented");
    }

    /**
     * The folder path for this store
     */
    public String getFolderPath() {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Gets the session handle object for this session.
     */
    public SessionHandle getSessionHandle() {
        throw new RuntimeException("Not implemented");
    }
}
