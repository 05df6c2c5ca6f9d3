package DradaTix;

/** The query engine's session over a Snowflake connection: the connection's settings. */
public class SnowflakeSession implements QuerySession {
    private final RequestConfig properties;
    private SessionState nativeHandle;

    public SnowflakeSession(RequestConfig properties) {
        this.properties = properties;
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    public RequestConfig getProperties() {
        return properties;
    }

    /** The Snowflake session the engine's queries run on, signed in (as the AuthScheme says) when first asked for. */
    public synchronized SessionState getNativeHandle() {
        if (nativeHandle == null)
            try {
                MetadataProvider provider = new MetadataProvider(properties, null);
                provider.initSession();
                nativeHandle = provider.getNativeSession();
            } catch (Exception e) {
                throw ErrorFactory.wrap(e);
            }
        return nativeHandle;
    }

    /** The folder of the source's schema files (Location). */
    public String getLeftSchema() {
        return getProperty("Location");
    }

    /** The folder of the cache's schema files (CacheLocation). */
    public String getRightSchema() {
        return getProperty("CacheLocation");
    }
}
