package DradaTix;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class SessionProperties implements SessionSettings {
    private Hashtable properties = new Hashtable();
    private SessionState session;
    private BindFormatter dateTimeFormatter;
    private BindFormatter sourceFormatter;
    private BindFormatter defaultFormatter;
    private String queryIdHeader = "Q-Id";


    public  SessionProperties(Hashtable properties,
                              SessionState session) {
        this.properties = properties;
        this.session = session;
    }

    /**
     * Gets the connection string.
     */
    @Override
    public String getConnectionString() {
        return null;
    }

    /**
     * Gets the URL for this session.
     */
    @Override
    public String getUrl() {
        return null;
    }

    /**
     * All properties names
     */
    @Override
    public List<String> getPropertyNames() {
        List<String> names = new ArrayList<>();
        Enumeration<String> keys = properties.keys();
        while (keys.hasMoreElements()) {
            names.add(keys.nextElement());
        }
        return names;
    }

    /**
     * The statement handle for this session.
     */
    @Override
    public StatementHandle getStatement() {
        throw new RuntimeException("Not implemented");
    }

    /**
     * The statement handle requested through SHOW/DESCRIBE.
     */
    @Override
    public StatementHandle getDescribeStatement() {
        throw new RuntimeException("Not implemented");
    }

    /**
     * The current transaction context
     */
    @Override
    public TransactionHandle getTransaction() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public ConnectionHandle getConnection(boolean create) throws Exception {
        throw new RuntimeException("Not implemented");
    }


    /**
     * Gets the value of the property corresponding to the specified name.
     */
    @Override
    public String getProperty(String name) {
        return (String) this.properties.get(name.toLowerCase());
    }

    /**
     * Sets the property unless it is already present.
     */
    @Override
    public void setProperty(String name, String value) throws Exception {
        if (!this.properties.containsKey(name.toLowerCase())) this.properties.put(name.toLowerCase(), value);
    }

    /**
     * Create column metadata list
     */
    @Override
    public ColumnMetadata[] getColumns(String catalog, String schema, String table) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public ColumnMetadata[] listColumns(String catalog, String schema, String table) throws Exception {
        throw new Exception("Not implemented");
    }

    /**
     * Create column metadata list
     */
    @Override
    public ColumnMetadata[] getColumnMetadata(String catalog, String schema, String table) throws Exception {
        throw new Exception("Not implemented");
    }

    /**
     * Gets the configuration setting for the specified key.
     *
     * @return null if not found
     */
    @Override
    public Object getConfig(ConfigKey key) {
        return null;
    }

    /**
     * Name of the query Id header
     */
    @Override
    public String getQueryIdHeader() {
        return this.queryIdHeader;
    }

    /**
     * Add a listener to the connection
     */
    @Override
    public void addListener(EventListener listener) {
    }

    /**
     * Execute a query
     */
    @Override
    public QueryResult executeQuery(QueryRequest request) {
        return null;
    }

    /**
     * A handle used for meta queries
     */
    @Override
    public MetadataHandle getMetadataHandle() throws Exception {
        throw new RuntimeException("Not implemented");
    }

    /**
     * A global list of warnings
     */
    @Override
    public WarningList getWarnings() {
        throw new RuntimeException("Not implemented");
    }

    /**
     * The time response handler
     */
    @Override
    public TimerHandle getTimer() {
        throw new RuntimeException("Not implemented");
    }

    /**
     * The cache manager for this session
     */
    @Override
    public CacheHandle getCache() {
        throw new RuntimeException("Not implemented");
    }

    /**
     * An object for sessions.
     */
    @Override
    public Object getObject(Class type) {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Writes a line to the log file with formatting.
     */
    @Override
    public void log(int module, LogLevel severity, String message, Object... args) {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Execute a query
     */
    @Override
    public Hashtable<String, ColumnList> executeColumnQuery(QueryRequest request) throws Exception {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Get the context of the connection
     */
    @Override
    public ContextHandle getContext() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public int getId() {
        throw new RuntimeException("Not implemented");
    }


    /**
     * All properties
     */
    @Override
    public ConnectionProperties getConnectionProperties() {
        throw new RuntimeException("Not implemented");
    }

    /**
     * A handle on the current cursor object, if any
     */
    @Override
    public CursorHandle getCursor() {
        throw new RuntimeException("Not implemented");
    }

    /**
     * A logger for this session
     */
    @Override
    public SessionLogger getLogger() {
        if (this.session == null) return LoggerFactory.getDefault();
        else return this.session.getLogger();
    }

    /**
     * Returns the client formatter, created on first use.
     */
    @Override
    public BindFormatter getClientFormatter() {
        if (this.dateTimeFormatter == null) {
            this.dateTimeFormatter = BindFormatter.FACTORY.create();
            this.dateTimeFormatter.setUseGmtForDates(this.getBoolean("UseGMTForDates", false));
            this.dateTimeFormatter.setReportsGmtTime(this.getBoolean("convertdatetimetogmt", false));
            this.dateTimeFormatter.setConvertDateTimeToGmt(this.getBoolean("convertdatetimetogmt", false));
            try { this.dateTimeFormatter.setTimeZone(BindFormatter.parseTimeZone("Current")); } catch (Exception e) { }
            String dateTimeFormat = this.getProperty("DateTimeStringFormat");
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
    @Override
    public BindFormatter getServerFormatter() {
        if (this.sourceFormatter == null) {
            this.sourceFormatter = BindFormatter.FACTORY.create();
            this.sourceFormatter.setUseGmtForDates(this.getBoolean("UseGMTForDates", false));
            this.sourceFormatter.setConvertDateTimeToGmt(this.getBoolean("convertdatetimetogmt", false));
            this.sourceFormatter.setReportsGmtTime(this.getBoolean("ReportsGMTTime", true));
            this.sourceFormatter.setPreferredDateFormats(new String[]{this.getProperty("PreferredDateFormats")});
            if (!StringUtils.isNullOrEmpty(this.getProperty("SourceDatetimeStringFormat"))) {
                this.sourceFormatter.setDateTimeFormat(this.getProperty("SourceDatetimeStringFormat"));
            } else {
                this.sourceFormatter.setDateTimeFormat("yyyy-MM-dd'T'HH:mm:ss.fffzzz");
            }
            this.sourceFormatter.setDateFormat("yyyy-MM-dd");
            this.sourceFormatter.setReplaceInvalidDatesWithNull(this.getBoolean("replaceinvaliddateswithnull", false));
            this.sourceFormatter.setReplaceInvalidValuesWithNull(this.getBoolean("ReplaceInvalidValuesWithNull", false));
            this.sourceFormatter.setMode(BindFormatter.Mode.Server);
            this.sourceFormatter.setDefaultTimestampScale(this.getInt("defaulttimestampscale", 3));
            this.sourceFormatter.setEmptyDateValue(StringUtils.defaultIfEmpty(this.getProperty("EmptyDateValue"), null));

        }
        return this.sourceFormatter;
    }

    /**
     * Returns the default formatter, created on first use.
     */
    @Override
    public BindFormatter getDefaultFormatter() {
        if (this.defaultFormatter == null) {
            defaultFormatter = BindFormatter.FACTORY.create();
        }
        return this.defaultFormatter;
    }

    @Override
    public boolean getBoolean(String name, boolean defaultValue) {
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
    @Override
    public Object getConfigValue(ConfigKey key) {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Gets the configuration setting for the specified key.
     */
    @Override
    public String getConfigString(ConfigKey key, String defaultValue) {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Gets the configuration setting for the specified key.
     */
    @Override
    public String[] getConfigStrings(ConfigKey key, String[] defaultValue) {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Gets the configuration setting for the specified key.
     */
    @Override
    public boolean getConfigBoolean(ConfigKey key, boolean defaultValue) {
        return defaultValue;
    }

    /**
     * Gets the configuration setting for the specified key.
     */
    @Override
    public int getConfigInt(ConfigKey key, int defaultValue) {
        throw new RuntimeException("Not implemented");
    }

    /**
     * The folder path for this store
     */
    @Override
    public String getFolderPath() {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Gets the session handle object for this session.
     */
    @Override
    public SessionHandle getSessionHandle() {
        throw new RuntimeException("Not implemented");
    }
}
