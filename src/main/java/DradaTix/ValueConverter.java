package DradaTix;

/**
 * Converts engine values.
 */
public final class ValueConverter {

    private ValueConverter() {
    }

    public static String asString(Object value, String def) {
        return value == null ? def : value.toString();
    }

    public static double toDouble(Object value, double def) {
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        return value == null ? def : Double.parseDouble(value.toString().trim());
    }
}
