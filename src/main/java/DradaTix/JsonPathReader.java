package DradaTix;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A JSON document (parsed by Jackson) read by paths: "$.data.rowtype[0].Name" (indexes from 0) or
 * "/json/data/chunks/[1]" (indexes from 1). A path is selected, then its node is read.
 */
public class JsonPathReader {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern STEP = Pattern.compile("\\[(\\d+)]|([^./\\[\\]]+)");
    private String input;
    private JsonNode root = MissingNode.getInstance(), current = root;
    private JsonEventHandler handler;

    public JsonPathReader() {
    }

    /** A reader whose parse() also sends the document, key by key and value by value, to the handler. */
    public JsonPathReader(JsonEventHandler handler) {
        this.handler = handler;
    }

    public void reset() {
        input = null;
        root = current = MissingNode.getInstance();
    }

    /** Parser options, such as "StringProcessingOptions=3" (strings unescaped): Jackson always does this. */
    public void setConfig(String config) {
    }

    public void config(String config) {
    }

    public void setOption(String option) {
    }

    public void setOptions(String options) {
    }

    /** Jackson keeps the parsed tree: there is nothing to cache. */
    public void setCaching(boolean caching) {
    }

    /** Jackson always builds the whole tree. */
    public void setBuildTree(boolean build) {
    }

    /** Jackson always parses strictly. */
    public void setStrict(boolean strict) {
    }

    public void setValidate(boolean validate) {
    }

    public void setLenient(boolean lenient) {
    }

    public void setInput(String text) {
        input = text;
    }

    public void setText(String text) { setInput(text); }

    public void setSource(String text) { setInput(text); }

    public void parse() throws FunctionException {
        try {
            root = current = MAPPER.readTree(input);
        } catch (Exception e) {
            if (handler != null)
                handler.onError(StringUtils.getErrorMessage(e));
            throw new FunctionException("JSON", StringUtils.getErrorMessage(e), e);
        }
        if (handler != null) {
            handler.onReset();
            fire(root, "/json");
            handler.onEnd();
        }
    }

    private void fire(JsonNode n, String path) {
        if (n.isObject()) {
            for (Iterator<Map.Entry<String, JsonNode>> i = n.fields(); i.hasNext(); ) {
                Map.Entry<String, JsonNode> e = i.next();
                handler.onKey(e.getKey());
                fire(e.getValue(), path + "/" + e.getKey());
            }
            handler.onEndObject(path);
        } else if (n.isArray()) {
            for (JsonNode item : n)
                fire(item, path);
        } else {
            handler.onValue(text(n));
        }
    }

    public boolean hasPath(String path) {
        return !find(path).isMissingNode();
    }

    public void setPath(String path) {
        current = find(path);
    }

    public void setXPath(String path) { setPath(path); }

    public void select(String path) { setPath(path); }

    public void selectPath(String path) { setPath(path); }

    public void moveTo(String path) { setPath(path); }

    /** The selected value as text: strings unquoted, null as "null", objects and arrays as JSON, "" when missing. */
    public String getValue() {
        return text(current);
    }

    /** Whether the selected value is a JSON null (whose text is "null", as a string "null"'s is). */
    public boolean isNull() {
        return current.isNull();
    }

    public String getXText() { return getValue(); }

    public String getText() { return getValue(); }

    /** The selected node's kind: 0 object, 1 array, 2 anything else. */
    public int getNodeType() {
        return current.isObject() ? 0 : current.isArray() ? 1 : 2;
    }

    /** The text of the selected node's index-th child (field value or array item). */
    public String getChildText(int index) {
        Iterator<JsonNode> items = current.elements();
        for (int i = 0; i < index && items.hasNext(); i++)
            items.next();
        return items.hasNext() ? text(items.next()) : null;
    }

    /** The domain of an AWS region: amazonaws.com, amazonaws.com.cn in China. */
    public static String toRegionDomain(String region) {
        return region + (StringUtils.startsWith(region, "cn-", true) ? ".amazonaws.com.cn" : ".amazonaws.com");
    }

    public int getChildCount() {
        return current.size();
    }

    public String getChildName(int index) {
        Iterator<String> names = current.fieldNames();
        for (int i = 0; i < index && names.hasNext(); i++)
            names.next();
        return names.hasNext() ? names.next() : null;
    }

    /** The text of the selected array's item. */
    public String getItemText(int index) {
        return text(current.path(index));
    }

    public void close() {
        reset();
    }

    private static String text(JsonNode n) {
        return n.isMissingNode() ? "" : n.isValueNode() ? n.asText() : n.toString();
    }

    private JsonNode find(String path) {
        boolean fromOne = path.startsWith("/");
        String p = path.startsWith("$") ? path.substring(1) : path.startsWith("/json") ? path.substring(5) : path;
        JsonNode n = root;
        for (Matcher m = STEP.matcher(p); m.find() && !n.isMissingNode(); )
            n = m.group(1) != null ? n.path(Integer.parseInt(m.group(1)) - (fromOne ? 1 : 0)) : n.path(m.group(2));
        return n;
    }
}
