package DradaTix;

/** A function argument whose value can be read and replaced. */
public class ArgumentCursor implements FunctionResult {
    private Object value;

    public ArgumentCursor(Object value) { this.value = value; }

    @Override
    public Object getValue() { return value; }

    public void setValue(Object value) { this.value = value; }

    public void clear() { value = null; }

    public long getLong() {
        return value instanceof Number ? ((Number) value).longValue() : new java.math.BigDecimal(value.toString().trim()).longValue();
    }
}
