package DradaTix;

/** The value an evaluated expression node gives. */
public class ExpressionValue {
    private final Object value;

    public ExpressionValue(Object value) { this.value = value; }

    public Object getValue() { return value; }

    public boolean isNull() { return value == null; }
}
