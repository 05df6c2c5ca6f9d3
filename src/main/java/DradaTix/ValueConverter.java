/*
 * Static coercions of engine values to Java types, each returning its default only when the value
 * is null. A Number converts directly; any other value goes through its trimmed text, so " 42 "
 * gives 42 and "abc" throws NumberFormatException. The int, short and byte forms cast the long
 * result, so 300 as a byte is 44.
 */
package DradaTix;

import java.math.BigDecimal;

/**
 * Converts engine values.
 */
public final class ValueConverter {

    ValueConverter() {
    }

    public static String asString(Object value, String def) {
        return value == null ? def : value.toString();
    }

    public static long toLong(Object value, long def) {
        if (value instanceof Number)
            return ((Number) value).longValue();
        // BigDecimal parsing accepts text such as "1.9" and "1e3"; longValue drops the fraction,
        // so "1.9" gives 1 and "1e3" gives 1000.
        return value == null ? def : new BigDecimal(value.toString().trim()).longValue();
    }

    public static int toInt(Object value, int def) {
        return (int) toLong(value, def);
    }

    public static short toShort(Object value, short def) {
        return (short) toLong(value, def);
    }

    public static byte toByte(Object value, byte def) {
        return (byte) toLong(value, def);
    }

    public static BigDecimal toBigDecimal(Object value, BigDecimal def) {
        if (value instanceof BigDecimal || value == null)
            return value == null ? def : (BigDecimal) value;
        return new BigDecimal(value.toString().trim());
    }

    public static float toFloat(Object value, float def) {
        return (float) toDouble(value, def);
    }

    public static boolean toBoolean(Object value, boolean def) {
        return value instanceof Boolean ? (Boolean) value : StringUtils.toBoolean(asString(value, null), def);
    }

    public static double toDouble(Object value, double def) {
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        return value == null ? def : Double.parseDouble(value.toString().trim());
    }
}
