package DradaTix;

/**
 * A value bound to a statement parameter, with the parameter's name and JDBC type, and its kind
 * (0 input, 1 output, 2 input-output, 3 return value).
 */
public class BindValue implements Cloneable {
    private final String name;
    private final int dataType;
    private final Object value;
    private final int bindKind;

    public BindValue(String name, int dataType, Object value) {
        this(name, dataType, value, 0);
    }

    public BindValue(String name, int dataType, Object value, int bindKind) {
        this.name = name;
        this.dataType = dataType;
        this.value = value;
        this.bindKind = bindKind;
    }

    public String getName() {
        return name;
    }

    public int getDataType() {
        return dataType;
    }

    public int getBindKind() {
        return bindKind;
    }

    public Object getValue() {
        return value;
    }

    public String getString() {
        return new BindFormatter().format(value);
    }

    @Override
    public Object clone() {
        return new BindValue(name, dataType, value, bindKind);
    }
}
