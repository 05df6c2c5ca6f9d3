package DradaTix;

import java.util.HashMap;

/** The named values a plugin runs with. */
public class PluginContext extends HashMap<String, Object> {
    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Object getObject(String name) {
        return get(name);
    }
}
