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
}
