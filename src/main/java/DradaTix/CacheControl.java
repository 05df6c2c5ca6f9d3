package DradaTix;

import java.util.Properties;

/** The cache a scan reads through, with the connection settings it was opened with. */
public class CacheControl {
    private final Properties settings;

    public CacheControl(Properties settings) { this.settings = settings; }

    public Properties getSettings() { return settings; }
}
