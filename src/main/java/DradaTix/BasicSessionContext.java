/*
 * Extends SessionContext with one Properties object, which is null until setProperties is called
 * and is returned as stored.
 */
package DradaTix;

import java.util.Properties;

/** A context made of properties only. */
public class BasicSessionContext extends SessionContext {
    private Properties properties;

    public void setProperties(Properties properties) { this.properties = properties; }

    public Properties getProperties() { return properties; }
}
