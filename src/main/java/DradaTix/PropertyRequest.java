package DradaTix;

/** A request to get a property (value null) or to set it to a value. */
class PropertyRequest {
    private final String name;
    private final String value;

    public PropertyRequest(String name, String value) {
        this.name = name;
        this.value = value;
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
}
