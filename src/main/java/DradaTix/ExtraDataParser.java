package DradaTix;

import java.util.Properties;
import java.util.TreeSet;

/** Reads the data feed type of a column from its extra data; the settings give defaults for missing entries. */
public class ExtraDataParser {
    private final Properties settings;

    public ExtraDataParser(Properties settings) { this.settings = settings == null ? new Properties() : settings; }

    public DataFeedInfo parse(ExtraData data) {
        DataFeedInfo info = new DataFeedInfo();
        info.nativeType = get(data, "type", null);
        info.length = Integer.parseInt(get(data, "length", "0"));
        info.precision = Integer.parseInt(get(data, "precision", "0"));
        info.scale = Integer.parseInt(get(data, "scale", "0"));
        return info;
    }

    private String get(ExtraData data, String key, String def) {
        return data.getProperty(key, settings.getProperty(key, def));
    }

    /** The entries as name=value text, in name order, joined by the separator ("; " when null). */
    public String format(ExtraData data, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String k : new TreeSet<>(data.stringPropertyNames()))
            sb.append(sb.length() > 0 ? separator == null ? "; " : separator : "").append(k).append('=').append(data.getProperty(k));
        return sb.toString();
    }
}
