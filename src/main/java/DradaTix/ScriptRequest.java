package DradaTix;

import java.util.Map;

/** A scripted REST call: its input parameters, the objects it is handed (the connection), and the property bag its request is built from. */
class ScriptRequest {
    private final HttpClient2 properties = new HttpClient2();
    private final Map<String, String> parameters;
    private final Map<String, Object> objects;

    ScriptRequest(Map<String, String> parameters, Map<String, Object> objects) {
        this.parameters = parameters;
        this.objects = objects;
    }

    HttpClient2 getProperties() { return properties; }

    String getParameter(String name) { return parameters.get(name); }

    Object getObject(String name) { return objects.get(name); }
}
