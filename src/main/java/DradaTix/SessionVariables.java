package DradaTix;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * A container for MySQL session variables.
 */
class SessionVariables
{
    public static String VERSION_COMMENT = "version_comment";
    public static String MAX_ALLOWED_PACKET = "max_allowed_packet";
    public static String NET_BUFFER_LENGTH = "net_buffer_length";
    public static String CHARACTER_SET_CLIENT = "character_set_client";
    public static String CHARACTER_SET_SERVER = "character_set_server";
    public static String CHARACTER_SET_CONNECTION = "character_set_connection";
    public static String CHARACTER_SET_RESULTS = "character_set_results";
    public static String SQL_MODE = "sql_mode";
    public static String AUTO_INCREMENT_INCREMENT = "auto_increment_increment";
    public static String AUTO_INCREMENT_OFFSET = "auto_increment_offset";
    public static String AUTOCOMMIT = "autocommit";
    public static String LOWER_CASE_TABLE_NAMES = "lower_case_table_names";
    public static String SQL_SAFE_UPDATES = "sql_safe_updates";
    public static String SQL_QUOTE_SHOW_CREATE = "sql_quote_show_create";
    public static String WAIT_TIMEOUT = "wait_timeout";
    public static String INTERACTIVE_TIMEOUT = "interactive_timeout";
    public static String SQL_SELECT_LIMIT = "sql_select_limit";
    public static String SQL_AUTO_IS_NULL = "sql_auto_is_null";
    public static String VERSION = "version";
    public static String GENERAL_LOG = "general_log";
    public static String GENERAL_LOG_FILE = "general_log_file";
    public static String NET_WRITE_TIMEOUT = "net_write_timeout";
    public static String OLD_PASSWORDS = "old_passwords";
    public static String PERFORMANCE_SCHEMA = "performance_schema";
    public static String LOG_OUTPUT = "log_output";
    public static String MAX_CONNECTIONS = "max_connections";
    public static String MAX_SESSIONS = "max_sessions";
    public static String MAX_USERS = "max_users";
    public static String MAX_DATABASES = "max_databases";
    public static String REQUIRE_SSL = "require_ssl";
    public static String ENABLE_SSL = "enable_ssl";
    public static String TIME_ZONE = "time_zone";
    public static String SYSTEM_TIME_ZONE = "system_time_zone";
    public static String TX_ISOLATION = "tx_isolation";
    public static String QUERY_CACHE_SIZE = "query_cache_size";
    public static String QUERY_CACHE_TYPE = "query_cache_type";
    public static String INIT_CONNECT = "init_connect";
    public static String CLOUDHUB_SSL_CERT = "cloudhub_ssl_cert";

    // Variables that cannot be modified by SET.
    private static final String[] LIMIT_VARIABLES = {MAX_CONNECTIONS, MAX_SESSIONS, MAX_USERS, MAX_DATABASES};

    public static String SERVER_VERSION = "5.7.6";

    // The collection of variables.
    private Hashtable variables;

    private SessionListener listener;

    // A static table of default values (for 'SET var=DEFAULT');
    private static Hashtable DEFAULTS;

    /**
     * Initializes a new variable collection.
     * @param listener A listener to interact with the host session.
     */
    public SessionVariables(SessionListener listener)
    {
        this.listener = listener;

        // Load the default variable set.
        synchronized (SessionVariables.class)
        {
            // DEFAULTS is built only once, under the class lock, by the first instance; every
            // instance then works on its own copy.
            if (DEFAULTS == null)
            {
                DEFAULTS = new Hashtable();
                DEFAULTS.put(CHARACTER_SET_CLIENT, CharsetConstants.DEFAULT_CHARSET);
                DEFAULTS.put(CHARACTER_SET_SERVER, CharsetConstants.DEFAULT_CHARSET);
                DEFAULTS.put(CHARACTER_SET_CONNECTION, CharsetConstants.DEFAULT_CHARSET);
                DEFAULTS.put(CHARACTER_SET_RESULTS, CharsetConstants.DEFAULT_CHARSET);
                DEFAULTS.put(AUTO_INCREMENT_INCREMENT, "1");
                DEFAULTS.put(AUTO_INCREMENT_OFFSET, "1");
                DEFAULTS.put(AUTOCOMMIT, "1");
                DEFAULTS.put(MAX_ALLOWED_PACKET, "" + PacketUtil.maxPacketSize);
                DEFAULTS.put(NET_BUFFER_LENGTH, "16384");
                DEFAULTS.put(VERSION_COMMENT, "26.0.9655.0");
                DEFAULTS.put(SQL_MODE, "NO_AUTO_VALUE_ON_ZERO,NO_KEY_OPTIONS,NO_TABLE_OPTIONS,STRICT_TRANS_TABLES,NO_AUTO_CREATE_USER,NO_ENGINE_SUBSTITUTION");
                DEFAULTS.put(LOWER_CASE_TABLE_NAMES, "1");
                DEFAULTS.put(SQL_SAFE_UPDATES, "0");
                DEFAULTS.put(SQL_QUOTE_SHOW_CREATE, "1");
                DEFAULTS.put(SessionVariables.WAIT_TIMEOUT, "28800"); // 8 hours
                DEFAULTS.put(INTERACTIVE_TIMEOUT, "28800"); // 8 hours
                DEFAULTS.put(SQL_SELECT_LIMIT, "18446744073709551615"); // max unsigned BIGINT value
                DEFAULTS.put(SQL_AUTO_IS_NULL, "OFF");
                DEFAULTS.put(VERSION, SERVER_VERSION);
                DEFAULTS.put(GENERAL_LOG, "0");
                DEFAULTS.put(GENERAL_LOG_FILE, "");
                DEFAULTS.put(NET_WRITE_TIMEOUT, "60"); // 60 seconds
                DEFAULTS.put(OLD_PASSWORDS, "0");
                DEFAULTS.put(PERFORMANCE_SCHEMA, "0");
                DEFAULTS.put(LOG_OUTPUT, "FILE");
                DEFAULTS.put(MAX_CONNECTIONS, "0");
                DEFAULTS.put(MAX_SESSIONS, "0");
                DEFAULTS.put(MAX_USERS, "2147483647");
                DEFAULTS.put(MAX_DATABASES, "2147483647");
                DEFAULTS.put(REQUIRE_SSL, "FALSE");
                DEFAULTS.put(ENABLE_SSL, "TRUE");
                DEFAULTS.put(TIME_ZONE, "SYSTEM");
                DEFAULTS.put(SYSTEM_TIME_ZONE, TimeZone.getDefault().getID());
                DEFAULTS.put(QUERY_CACHE_SIZE, "0");
                DEFAULTS.put(QUERY_CACHE_TYPE, "OFF");
                DEFAULTS.put(TX_ISOLATION, "REPEATABLE-READ");
                DEFAULTS.put(INIT_CONNECT, "");
                DEFAULTS.put(CLOUDHUB_SSL_CERT, "");


                // Replaces the SYSTEM_TIME_ZONE value put above, so this Calendar-based id is the
                // one kept.
                DEFAULTS.put(SYSTEM_TIME_ZONE, Calendar.getInstance().getTimeZone().getID());     // local system time zone.
            }
        }

        // Initialize a new variable set.
        this.variables = copyTable(DEFAULTS);
    }

    /**
     * Gets the value associated with a given name.
     * @param name The name of the variable being retrieved.
     * @return The value associated with the variable name.
     */
    public String get(String name)
    {
        // Names are stored lowercase, so lookups ignore case; a null name throws.
        name = name.toLowerCase();
        if (variables.containsKey(name))
        {
            return (String)variables.get(name);
        }
        else
        {
            return null;
        }
    }

    /**
     * Checks if a variable is modifiable by SET.
     */
    public boolean isModifiable(String name)
    {
        // Limit variables are refused first, ignoring case; any other name can be set only if it
        // is already defined.
        boolean canSet = true;
        for (String limitName : LIMIT_VARIABLES)
        {
            if (StringUtils.equalsIgnoreCase(limitName, name))
            {
                canSet = false;
                break;
            }
        }

        if (!canSet)
        {
            return canSet;
        }

        return contains(name);
    }

    /**
     * Gets a value associated with a given name and parses it as int.
     * @param name The name of the variable being retrieved.
     * @return The parsed value for a variable.
     */
    public int getInt(String name, int defaultValue)
    {
        // Missing or unparsable values fall back to defaultValue; runtime errors from parsing are
        // not passed on.
        try
        {
            return StringUtils.toInt(get(name), defaultValue);
        }
        catch(RuntimeException e)
        {
            return defaultValue;
        }
    }

    /**
     * Gets a value associated with a given name and parses it as boolean.
     * @param name The name of the variable being retrieved.
     * @return The parsed value for a variable.
     */
    public boolean getBoolean(String name, boolean defaultValue)
    {
        try
        {
            return StringUtils.toBoolean(get(name), defaultValue);
        }
        catch(RuntimeException e)
        {
            return defaultValue;
        }
    }

    /**
     * Checks if the storage contains the requested variable.
     * @param name The name of the variable being retrieved.
     * @return True if the variable is defined.
     */
    public boolean contains(String name)
    {
        name = name.toLowerCase();
        return variables.containsKey(name);
    }

    /**
     * Associates a value with a given name.
     * @param name  The name of the variable being set.
     * @param value The value of the variable being set.
     */
    public void set(String name, String value)
    {
        setInternal(name, value, false);
    }

    /**
     * Associates a value with a given name.
     * @param name  The name of the variable being set.
     * @param value The value of the variable being set.
     * @param internal If this is an internal set, then we don't call notifyListener.
     */
    private void setInternal(String name, String value, Boolean internal)
    {
        // A null value is ignored: nothing is stored and the listener is not notified.
        if (null == value)
        {
            return;
        }

        // Special handling of 'NULL', 'DEFAULT' literal assignments.
        if (value.equalsIgnoreCase("NULL"))
        {
            value = "";
        }
        else if (value.equalsIgnoreCase("DEFAULT"))
        {
            name = name.toLowerCase();
            value = DEFAULTS.containsKey(name) ? (String)DEFAULTS.get(name) : "";
        }

        // Do not notify the listener if this was an internal variables set.
        variables.put(name.toLowerCase(), value);
        if (!internal)
        {
            notifyListener(name.toLowerCase(), value);
        }
    }

    /**
     * Gets a list of the set variable names.
     * @return A string array of the variable names.
     */
    public String[] getNames()
    {
        String[] names = new String[variables.size()];
        Enumeration e = variables.keys();
        // Names come in Hashtable enumeration order, not in the order they were set.
        for (int x = 0; e.hasMoreElements(); names[x++] = (String)e.nextElement());
        return names;
    }

    /**
     * Makes a copy of the existing session variables.
     * @return A copy of the variables.
     */
    public SessionVariables copy()
    {
        // The new instance starts from DEFAULTS and copyFrom then replaces its table; the listener
        // is shared, not copied.
        SessionVariables copy = new SessionVariables(listener);
        copy.copyFrom(this);
        return copy;
    }

    /**
     * Copies variables from another set.
     */
    public void copyFrom(SessionVariables from)
    {
        // The table itself is copied, so later sets on either side stay separate; the string
        // values are shared.
        this.variables = copyTable(from.variables);
    }

    /**
     * Copies a hashtable.
     * @param from The source.
     * @return The copy.
     */
    private Hashtable copyTable(Hashtable from)
    {
        Hashtable copy = new Hashtable();
        Enumeration e = from.keys();
        while (e.hasMoreElements())
        {
            String key = (String)e.nextElement();
            copy.put(key, from.get(key));
        }

        return copy;
    }

    /**
     * Sends an assignment notification to the listener.
     */
    private void notifyListener(String name, String value)
    {
        if (listener != null)
        {
            listener.onVariableSet(name, value);
        }
    }

    /**
     * Clones the collection of session variables.
     * @throws CloneNotSupportedException Thrown if clone is not supported.
     * @return The cloned collection.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Returns the result of copy(), not Object.clone(); this method never throws
        // CloneNotSupportedException.
        return copy();
    }
}
