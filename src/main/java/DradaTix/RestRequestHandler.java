package DradaTix;

import java.util.List;

/** Base of the steps that talk JSON to the service's REST API with the connection's properties. */
public abstract class RestRequestHandler {
    /** The REST settings with a default, and their defaults. */
    public static final String[] PROPERTY_NAMES = {"Timeout"}, PROPERTY_DEFAULTS = {"60"};
    protected ConnectionInfo context;

    protected void initFromContext(ConnectionInfo context) {
        this.context = context;
    }

    /** POSTs the JSON body and returns the answer's text. */
    protected String sendJsonRequest(String url, String body) throws Exception {
        return QueryExecutor.sendRequestOnce(url, body, "application/json", "", context);
    }

    /** A JSON object of a name/value list. */
    public static String buildJsonBody(List list) throws FunctionException {
        return QueryExecutor.toJson(list);
    }
}
