/*
 * Pairs a value with a type code; isNull is true exactly when the value is null, whatever the type
 * code.
 */
package DradaTix;

public class ScalarValue implements SqlValue {
    private final Object value;
    private final int type;

    public ScalarValue(Object value, int type, QueryOptions options) {
        this.value = value;
        this.type = type;
    }

    @Override
    public boolean isNull() { return value == null; }

    @Override
    public int getTypeId() { return type; }

    @Override
    public Object getValue() { return value; }
}
