/*
 * Process-wide singleton that maps configuration keys to values. Its HTTP input buffer size starts
 * at 65536.
 */
package DradaTix;

import java.util.EnumMap;

/** The driver's configuration settings. */
public class ConfigRegistry extends EnumMap<ConfigKey, Object> {
    public static final ConfigRegistry instance = new ConfigRegistry();

    private ConfigRegistry() {
        super(ConfigKey.class);
        put(ConfigKey.HttpInBufferSize, 65536);
    }

    public String[] getArray(ConfigKey key) {
        // A missing key gives null, and a value that is not a String array throws
        // ClassCastException.
        return (String[]) get(key);
    }
}
