/*
 * Keeps a session's login flag, tokens, validity window, database and schema, and the output
 * formats and binding options the service reported. start marks the session logged in and stamps
 * its creation time; checkOpen then fails until that happens and asks the authenticator to renew
 * once the validity window has run out. updateTokens stores renewed tokens and restarts that
 * window. The format and mapping fields are plain values with defaults, read by whatever code
 * formats results or binds parameters.
 */
package DradaTix;

/**
 * The state of a session: its tokens and their validity, the authenticator that renews them,
 * and the session parameters the service sent at login.
 */
public class SessionState {
    private SessionAuthenticator authenticator;
    private String sessionToken, masterToken, masterValidity, database, schema, timeZone;
    private String timestampType = "TIMESTAMP_LTZ", dateFormat = "YYYY-MM-DD", timeFormat = "HH24:MI:SS";
    private String timestampFormat = "YYYY-MM-DD HH24:MI:SS.FF3 TZHTZM", ltzFormat, ntzFormat, tzFormat;
    /**
     * The validity window defaults to one hour (3600 seconds) until the service reports another
     * value; the binding threshold starts at 0.
     */
    private int validitySeconds = 3600, idleTimeout, arrayBindingThreshold;
    private long createdTime;
    private boolean loggedIn, treatDecimalAsInt = true, metadataRequestUseConnectionCtx, metadataUseSessionDatabase;

    private SessionLogger logger;

    public SessionState() {
    }

    public SessionState(SessionAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    /** Fails when the session isn't logged in; renews the session token when it has expired. */
    public synchronized void checkOpen() throws Exception {
        if (!loggedIn)
            throw new DriverException(390111, "The session is not open.");
        // With the default 3600 seconds, renewal starts once 3,600,000 ms have passed since start
        // or the last updateTokens; the long literal 1000L keeps large validities from overflowing
        // int. With no authenticator the token is never renewed here.
        if (authenticator != null && System.currentTimeMillis() >= createdTime + validitySeconds * 1000L)
            authenticator.renewSession(this);
    }

    public Object getSetting(ConfigKey key) {
        // Reads a global registry, not this session's own fields, so the value is the same for
        // every session.
        return ConfigRegistry.instance.get(key);
    }

    public SessionLogger getLogger() { return logger; }

    public void start() {
        // Must run before checkOpen will pass; it also starts the first validity window.
        loggedIn = true;
        createdTime = System.currentTimeMillis();
    }

    public void updateTokens(String sessionToken, String masterToken, String masterValidity, String sessionValidity) {
        this.sessionToken = sessionToken;
        this.masterToken = masterToken;
        this.masterValidity = masterValidity;
        // The current validity is passed as the fallback, so the session keeps its previous window
        // length unless the service sent a usable value.
        validitySeconds = StringUtils.toInt(sessionValidity, validitySeconds);
        // Resetting the creation time restarts the validity window from the moment the new tokens
        // arrive.
        createdTime = System.currentTimeMillis();
    }

    public String getToken() { return sessionToken; }

    public void setSessionToken(String token) { sessionToken = token; }

    public String getMasterToken() { return masterToken; }

    public void setMasterToken(String token) { masterToken = token; }

    public void setMasterValidity(String seconds) { masterValidity = seconds; }

    public void setValidityInSeconds(int seconds) { validitySeconds = seconds; }

    public void setCreatedTime(long millis) { createdTime = millis; }

    public void setIdleTimeout(int minutes) { idleTimeout = minutes; }

    public void setLoggedIn(boolean loggedIn) { this.loggedIn = loggedIn; }

    public String getDatabase() { return database; }

    public String getSchema() { return schema; }

    public void setDatabase(String database) { this.database = database; }

    public void setSchema(String schema) { this.schema = schema; }

    public boolean hasDatabase() { return !StringUtils.isNullOrEmpty(database); }

    /** Gets a new session token with the master token. */
    public void renew() throws Exception {
        // Needs the authenticator given to the constructor; a session built with the no-argument
        // constructor has none to call.
        authenticator.renewSession(this);
    }

    /** JDBC_TREAT_DECIMAL_AS_INT: NUMBER columns of scale 0 read as integers. */
    public boolean useSessionFormat() { return treatDecimalAsInt; }

    public void setTreatDecimalAsInt(boolean b) { treatDecimalAsInt = b; }

    /** Metadata maps NUMBER(p,0) to integer types as results do (JDBC_TREAT_DECIMAL_AS_INT). */
    public boolean useExtendedTypes() { return treatDecimalAsInt; }

    /** CLIENT_TIMESTAMP_TYPE_MAPPING: the type timestamps are bound as. */
    public String getTimestampType() { return timestampType; }

    public void setTimestampTypeMapping(String type) { timestampType = type; }

    public void setArrayBindingThreshold(int rows) { arrayBindingThreshold = rows; }

    /** CLIENT_STAGE_ARRAY_BINDING_THRESHOLD: the most bind values sent inline; more go through a stage. */
    public int getMaxBindCount() { return arrayBindingThreshold; }

    public String getTimeZoneName() { return timeZone; }

    public void setTimezone(String zone) { timeZone = zone; }

    public String getDateOutputFormat() { return dateFormat; }

    public void setDateOutputFormat(String format) { dateFormat = format; }

    public String getTimeOutputFormat() { return timeFormat; }

    public void setTimeOutputFormat(String format) { timeFormat = format; }

    public String getTimestampFormat() { return timestampFormat; }

    public void setTimestampOutputFormat(String format) { timestampFormat = format; }

    public String getTimestampLtzFormat() { return ltzFormat; }

    public void setTimestampLtzOutputFormat(String format) { ltzFormat = format; }

    public String getTimestampNtzFormat() { return ntzFormat; }

    public void setTimestampNtzOutputFormat(String format) { ntzFormat = format; }

    public String getTimestampTzFormat() { return tzFormat; }

    public void setTimestampTzOutputFormat(String format) { tzFormat = format; }

    public void setMetadataRequestUseConnectionCtx(boolean b) { metadataRequestUseConnectionCtx = b; }

    public void setMetadataUseSessionDatabase(boolean b) { metadataUseSessionDatabase = b; }
}
