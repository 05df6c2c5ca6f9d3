package DradaTix;

/** The query engine's session over a Snowflake connection: the connection's settings. */
public class SnowflakeSession {
    private final RequestConfig properties;

    public SnowflakeSession(RequestConfig properties) {
        this.properties = properties;
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }
}
