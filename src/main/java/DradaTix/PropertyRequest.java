package DradaTix;

/** A request to get a property (value null) or to set it to a value, optionally for one session. */
class PropertyRequest {
    private final String name;
    private final String value;
    private final String sessionId;

    public PropertyRequest(String name, String value) {
        this(name, value, null);
    }

    public PropertyRequest(String name, String value, String sessionId) {
        this.name = name;
        this.value = value;
        this.sessionId = sessionId;
    }

    public String getName() {
        return name;
    }

    public boolean isProperty(String propertyName) {
        return name.equalsIgnoreCase(propertyName);
    }

    public boolean isGet() {
        return value == null;
    }

    public String getValue() {
        return value;
    }

    public int getIntValue() {
        return StringUtils.toInt(value, 0);
    }

    public boolean getBoolValue() {
        return StringUtils.toBoolean(value, false);
    }

    public String getSessionId() {
        return sessionId;
    }
}
