package DradaTix;

/** A function argument: the value passed, and the value the function made of it. */
public class ArgumentCursor implements FunctionResult {
    private final Object argument;
    private Object value;

    public ArgumentCursor(Object argument) {
        this.argument = argument;
        this.value = argument;
    }

    @Override
    public Object getValue() { return value; }

    public void setValue(Object value) { this.value = value; }

    /** Back to the value passed. */
    public void clear() { value = argument; }

    public long getLong() {
        return argument instanceof Number ? ((Number) argument).longValue() : new java.math.BigDecimal(argument.toString().trim()).longValue();
    }
}
