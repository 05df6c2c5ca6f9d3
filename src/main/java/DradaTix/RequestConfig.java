package DradaTix;

import java.util.Hashtable;
import java.util.Properties;

/**
 * The connection properties a request runs with (names match without regard to case), its log,
 * its cached session parameters, and the table columns known to it.
 */
public class RequestConfig extends Properties implements FilterContext, BaseConnection {
    private final Hashtable<String, ColumnList> catalog = new Hashtable<>();
    private final ParameterCache parameterCache = new ParameterCache();
    private final QueryMetrics queryMetrics = new QueryMetrics();

    @Override
    public String getProperty(String key) {
        String value = super.getProperty(key);
        if (value == null)
            for (String name : stringPropertyNames())
                if (name.equalsIgnoreCase(key))
                    return super.getProperty(name);
        return value;
    }

    public String get(String key) {
        return getProperty(key);
    }

    public void set(String key, String value) {
        setProperty(key, value);
    }

    public int getInt(String key, int def) {
        return StringUtils.toInt(getProperty(key), def);
    }

    public boolean getBoolean(String key, boolean def) {
        return StringUtils.toBoolean(getProperty(key), def);
    }

    public boolean getBooleanProperty(String key, boolean def) {
        return getBoolean(key, def);
    }

    /** Whether the bit is set in the DebugFlags property. */
    public boolean hasFlag(int flag) {
        return (getInt("DebugFlags", 0) & flag) != 0;
    }

    public Object getSetting(ConfigKey key) {
        return ConfigRegistry.instance.get(key);
    }

    public BindFormatter getBindFormatter() {
        return new BindFormatter();
    }

    public QueryMetrics getQueryMetrics() {
        return queryMetrics;
    }

    /** The JDBC URL of the database the replication statuses are kept in (SyncStore). */
    public String getSyncStore() {
        return getProperty("SyncStore");
    }

    public ParameterCache getParameterCache() {
        return parameterCache;
    }

    /** The log level: the Verbosity property (0, the default, logs nothing). */
    public int getLogLevel() {
        return getInt("Verbosity", 0);
    }

    /** The log, or null when the log level is 0. */
    public SessionLogger getLogger() {
        if (getLogLevel() <= 0)
            return null;
        return (level, tag, message, args) -> {
            if (level <= getLogLevel())
                LogUtil.LOG.info("[" + tag + "] " + MessageFormatter.format(message, args));
        };
    }

    public void log(int level, Object tag, String pattern, Object... args) {
        SessionLogger logger = getLogger();
        if (logger != null)
            logger.log(level, tag, pattern, args);
    }

    /** The database connection these settings belong to; none for a service session. */
    public DatabaseConnection getConnection(boolean create) throws Exception {
        return null;
    }

    /** Names this connection in log tags and cache keys. */
    public String getConnectionId() {
        return Integer.toHexString(System.identityHashCode(this));
    }

    /** Whether binds are sent untyped (ANY) and every parameter must have a value: the StrictMode property. */
    public boolean isStrictMode() {
        return getBoolean("StrictMode", false);
    }

    /** The tables known to the connection with this name. */
    public TableInfo[] listObjects(String catalog, String schema, String name) throws FunctionException {
        return getTable(name) == null ? new TableInfo[0] : new TableInfo[] {new TableInfo(catalog, schema, name, "TABLE", null, null, false, null)};
    }

    public ColumnList getTable(String name) {
        return catalog.get(name.toLowerCase());
    }

    public void putTable(String name, ColumnList columns) {
        catalog.put(name.toLowerCase(), columns);
    }

    /** The columns of each FROM table of the select, by alias (or name), lower case. */
    public Hashtable<String, ColumnList> resolveTables(SelectStatement select) {
        Hashtable<String, ColumnList> result = new Hashtable<>();
        for (InformationSchemaQueryBuilder t : select.getTables())
            for (; t != null; t = t.getJoin() == null ? null : t.getJoin().getTable()) {
                ColumnList cols = t.getName() == null ? null : catalog.get(t.getName().toLowerCase());
                if (cols != null)
                    result.put((t.hasAlias() ? t.getAlias() : t.getName()).toLowerCase(), cols);
            }
        return result;
    }

}
