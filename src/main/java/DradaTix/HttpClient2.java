package DradaTix;

import java.util.LinkedHashMap;
import java.util.Map;

/** A bag of named values: request options, or one row of a system table. */
class HttpClient2 {
    private final Map<String, String> values = new LinkedHashMap<>();

    public void set(String name, String value) {
        values.put(name, value);
    }

    public String get(String name) {
        return values.get(name);
    }

    public String getProperty(String name) { return get(name); }

    public void setProperty(String name, String value) { set(name, value); }

    public String getParameter(String name) { return get(name); }

    public void setParameter(String name, String value) { set(name, value); }

    public void addHeader(String name, String value) { set(name, value); }
}
