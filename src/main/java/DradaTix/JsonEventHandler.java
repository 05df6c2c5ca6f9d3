package DradaTix;

/** Receives a JSON document as events while JsonPathReader parses it. */
public interface JsonEventHandler {
    void onReset();

    void onKey(String key);

    /** A scalar value: strings unquoted, null as "null". */
    void onValue(String value);

    void onEndObject(String objectPath);

    void onEnd();

    void onToken(int pathId, String value);

    void onError(String message);

    void onWarning(String warning);
}
