package DradaTix;

/** A value bound to a statement parameter, with the parameter's name and JDBC type. */
public class BindValue {
    private final String name;
    private final int dataType;
    private final Object value;

    public BindValue(String name, int dataType, Object value) {
        this.name = name;
        this.dataType = dataType;
        this.value = value;
    }

    public int getDataType() {
        return dataType;
    }

    public Object getValue() {
        return value;
    }

    public String getString() {
        return new BindFormatter().format(value);
    }
}
